package com.obviZo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as both the row-click and the
 * row-context-menu callback of PlaylistAdapter, so list rows and controls funnel into the same
 * playTrack and service-intent paths.
 */
public class Audio272113 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; it selects
     * the load-from-file path in onCreate, the save in onStop and the reload in onRestart, and it
     * survives recreation through the saved state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Starts at -1 and is filled in onCreate only while still -1; it is later passed to
     * AppUtils.getAppName to build the fallback share text when no track text is available.
     */
    int appNameId = -1;
    /**
     * Placeholder tint replaced by applyThemeColors, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the accent colour; the shuffle and repeat icons switch
     * between this and inactiveColor.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop; together with
     * serviceBinding it keeps onStart and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Raised just before bindService so a connection that has not yet arrived still counts as
     * bound; onStop unbinds when either flag is set, because a pending bind must be released too.
     */
    private boolean serviceBinding = false;
    private int toolbarColor;
    /**
     * Views below are looked up lazily through findViewById and cached; onStop drops seekBar and
     * trackTitleView so they are fetched again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Toggles the current time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The time view is found lazily, so a tick that fires before setCurrentTimeText has
            // run does nothing.
            if (Audio272113.this.currentTimeView != null) {
                // Applies the current flag and then flips it, so successive ticks alternate;
                // blinkVisible starts false, which makes the first tick hide the time.
                // resetTitleBlink stops the timer and forces the view visible again.
                Audio272113.this.currentTimeView.setVisibility(Audio272113.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio272113.this.blinkVisible = !Audio272113.this.blinkVisible;
            }
        }
    });
    /**
     * Created anew every time the cache service connects and cancelled in onStop, so at most the
     * latest task is referenced here.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Holds the boolean returned by bindService in onStart and is also raised in
     * onServiceConnected; onStop calls unbindService only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Created with the thread that constructs the activity, so runnables posted from task
     * callbacks reach the dialogs on that thread.
     */
    private final Handler handler = new Handler();


    /**
     * Lowercases the literal, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Maps the sound types used by startSetRingtoneService to display names: 1 is ringtone, 2
     * notification sound and 4 alarm sound, while 3 and any other value throw
     * IllegalArgumentException. For that reason the alarm request code 3 is translated to type 4
     * before reaching this method, as in ensureStorageAndSetSound and onRequestPermissionsResult.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 4:
                return this.getString(R.string.alarm_sound);
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
            case 2:
                return this.getString(R.string.notification_sound);
            case 1:
                return this.getString(R.string.ringtone);
        }
    }


    /**
     * Compares against the "mounted" state string of Environment, so a read-only mount, which
     * reports a different state, counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }


    /**
     * Checks the preconditions in a fixed order and stops at the first failure with a long toast:
     * storage mounted, playlist present, index valid with a non-null item, item not a live stream,
     * and telephony present when the type is ringtone. Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type. Example: type 2 on a
     * tablet without telephony still proceeds, while type 1 there shows the Wi-Fi toast.
     */
    private void startSetRingtoneService(int selectedItemId, int soundType) {
        if (!isExternalStorageMounted()) {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } else {
            if (this.playlist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null, which routes to the
                // could-not-get-item toast below rather than throwing.
                if (this.playlist.isValidIndex(selectedItemId)) {
                    selectedItem = this.playlist.getItem(selectedItemId);
                }
                if (selectedItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (selectedItem.streamType.isLive()) {
                    String msg = this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else if (!this.hasTelephony() && soundType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The trackInfo fields hold what dialog 2 shows; onSaveInstanceState writes them and onCreate
     * reads them back so the dialog content survives recreation. trackInfoItem stays non-null
     * while a metadata fetch is in flight.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    AudioItem trackInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Read by background task callbacks as well as the main thread, hence volatile; it is saved
     * and restored with the other track info state.
     */
    volatile String lastLoadedHtml;


    /**
     * A null currentHtml is never different; a null lastLoadedHtml makes any non-null value
     * different. Example: lastLoadedHtml null and url "x" gives true, so onPrepareDialog starts a
     * live metadata fetch.
     */
    private boolean isDifferentHtml(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(this.lastLoadedHtml);
    }


    /**
     * Clears the in-flight task and item first, so that a later cancel of the progress dialog and
     * onSaveInstanceState both see no fetch running, then posts the dialog work to the handler so
     * it runs on the main thread even when called from a task callback. The posted code closes
     * progress dialog 3, fills the track info fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio272113.this.removeDialog(3);
                    String metaString;
                    // A null result or the TrackInfo2.empty() instance, compared by reference,
                    // produces a dialog with only the item title and no stream statistics.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Morning Show" and song title "Track A" give
                        // "Morning Show", a blank line and "Track A"; an empty song title leaves
                        // just "Morning Show".
                        Audio272113.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // A streamStatus of zero reads as offline and any other value as online.
                        String status = Audio272113.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = Audio272113.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = Audio272113.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = Audio272113.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrate = Audio272113.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        // Five statistic lines joined by the platform line separator; the string
                        // lands in the shoutcast row of the dialog.
                        metaString = status + lineSeparator + listeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        Audio272113.this.trackInfoTitle = item.title;
                        metaString = "";
                    }
                    Audio272113.this.trackInfoShoutcast = metaString;
                    // Artist, album and year are blanked so values from an earlier track do not
                    // linger; onPrepareDialog hides every row whose text is empty.
                    Audio272113.this.trackInfoArtist = "";
                    Audio272113.this.trackInfoAlbum = "";
                    Audio272113.this.trackInfoYear = "";
                    Audio272113.this.trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top; only a restored dialog uses a
                    // saved scroll offset.
                    Audio272113.this.trackInfoScrollY = 0;
                    Audio272113.this.showingTrackInfo = true;
                    // onPrepareDialog reads the fields set above, so they have to be assigned
                    // before this call.
                    Audio272113.this.showDialog(2);
                    Audio272113.this.isDifferentHtml(item.url);
                }
            });
        }
    }


    /**
     * Mirrors the last text passed to setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshList plays track 0 and clears it; onCreate
     * resets it to false.
     */
    private boolean pendingAutoPlay;


    /**
     * Refetches the seek bar on every call and then takes one of two paths: an idle display when
     * there is no service or the service is playing another playlist, or a display synced from the
     * service. Layouts without a seek bar skip both paths.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // In the idle path the bar is disabled at zero, both times read 0:00, the title shows
            // no_track and blinking stops.
            if (this.audioService == null || !this.isCurrentPlaylistActive()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetTitleBlink();
                // Rows are redrawn so any playing-row highlight from the service's state is
                // cleared.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                // Duration and position are read only after the service reports prepared; before
                // that the bar stays enabled but at zero.
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when there is no cached view, no
                    // status text, or the status is still no_track, so an error or other message
                    // set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // The service reports -1 for an unknown position, which is shown as 0:00
                    // rather than formatted.
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second polling chain only while playing; progressUpdater
                    // reschedules itself for as long as playback continues.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Installed on each active refresh; only user drags seek, and the active-playlist
                // test is repeated inside because the service may have switched playlists since.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio272113.this.audioService != null) {
                            if (Audio272113.this.isCurrentPlaylistActive()) {
                                Audio272113.this.audioService.seekTo(progress);
                            }
                            Audio272113.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Button state comes from isPlaying here; updatePlayPauseButtons also requires
                // this playlist to be the active one.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }


    /**
     * Shows exactly one of the two buttons when both exist: pause only while playing this screen's
     * playlist, play otherwise. Example: the service playing a different playlist leaves play
     * visible so the user can start this one.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                // Returns right after showing pause; the fall-through below hides it in every
                // other case.
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }


    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwraps the service from the binder's service reference; the null checks that follow
            // cover a null result from get().
            Audio272113.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
            Audio272113.this.serviceBound = true;
            // The UI is refreshed before blinking starts so the paused state shows correct times.
            Audio272113.this.updatePlaybackUi();
            // Reconnecting to a paused session of this same playlist resumes the blinking time
            // display.
            if (Audio272113.this.audioService != null && Audio272113.this.isCurrentPlaylistActive() && Audio272113.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio272113.this.blinker != null) {
                Audio272113.this.blinker.start();
            }
            if (Audio272113.this.playlist != null && Audio272113.this.audioService != null) {
                Playlist audioServicePlaylist = Audio272113.this.audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, the
                // activity adopts the service's instance so both share the current index and
                // state; a different non-empty playlist is left untouched. A null or empty service
                // playlist receives this activity's list instead.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    if (Audio272113.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Audio272113.this.playlist = audioServicePlaylist;
                        // trackIndex is reset to 0 and autoplay turned off alongside each playlist
                        // handover in this class.
                        Audio272113.this.audioService.trackIndex = 0;
                        Audio272113.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio272113.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    Audio272113.this.audioService.setPlaylist(Audio272113.this.playlist);
                    Audio272113.this.audioService.trackIndex = 0;
                    Audio272113.this.audioService.setAutoPlay(false);
                }
                // An AutoPlayTrack index from the launch intent takes precedence over
                // pendingAutoPlay; both are cleared so playback starts once per launch.
                if (Audio272113.this.autoPlayTrack >= 0) {
                    Audio272113.this.playTrack(Audio272113.this.autoPlayTrack);
                    Audio272113.this.autoPlayTrack = -1;
                    Audio272113.this.pendingAutoPlay = false;
                } else if (Audio272113.this.pendingAutoPlay) {
                    Audio272113.this.playTrack(0);
                    Audio272113.this.pendingAutoPlay = false;
                }
            }
            // Icons are refreshed after connection because the mode fallbacks can now consult the
            // service.
            Audio272113.this.updateShuffleIcon(Audio272113.this.resolveShuffleMode());
            Audio272113.this.updateRepeatIcon(Audio272113.this.resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio272113.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Audio272113.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            Audio272113.this.cacheServiceBound = true;
            // The current cache file is selected first, so the mergeAndDelete call that follows
            // runs against it.
            Audio272113.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio272113.this.audioCacheService.mergeAndDelete("Audio272113_cache.dat");

            // A new task per connection; its activity field is set before execute because
            // doInBackground reads the activity's fields directly.
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio272113.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio272113.this.cacheServiceBound = false;
            Audio272113.this.trackInfoLoader = null;
        }
    };
    private boolean blinkVisible = false;
    /**
     * Runs through seekBar.postDelayed and reposts itself every 1000 ms while the service is
     * playing; the chain ends once playback stops or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio272113.this.audioService != null && Audio272113.this.seekBar != null) {
                int position = Audio272113.this.audioService.getCurrentPosition();
                if (position != -1) {
                    Audio272113.this.seekBar.setProgress(position);
                    Audio272113.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio272113.this.seekBar.setProgress(position);
                    Audio272113.this.setCurrentTimeText("0:00");
                }
                if (Audio272113.this.audioService.isPlaying()) {
                    Audio272113.this.seekBar.postDelayed(Audio272113.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Recorded from the default display in onCreate; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * These flags gate both the context menu entries offered in onCreateItemContextMenu and the
     * handling in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set when a refresh animation is requested before the refresh menu item exists;
     * onCreateOptionsMenu replays it and it is kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until the options menu is built, and null again when the refresh action is removed from
     * the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means nothing to auto-play.
     */
    private int autoPlayTrack = -1;
    /**
     * One Toast is reused by showToast, so rapid shuffle or repeat taps replace the message
     * instead of queueing several.
     */
    private Toast toast = null;
    /**
     * Builds share text for an item. With a title, available artist, album and year go in
     * parentheses joined by ", ", and the URL follows when shouldShareUrl allows. Without a title
     * the URL alone is used. The result is wrapped in the listening_to string, and an empty result
     * stays "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String audioTitle = "";
        if (audioItem != null) {
            audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist empty, album "Live", year "1999" gives "Song
                // (Live, 1999)"; with artist "A" as well it gives "Song (A, Live, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String separator;
                    audioTitle = audioTitle + " (";
                    if (hasArtist) {
                        audioTitle = audioTitle + artist;
                        separator = ", ";
                        if (hasAlbum) {
                            audioTitle = audioTitle + separator + album;
                        }
                        if (hasYear) {
                            audioTitle = audioTitle + separator + year;
                        }
                    } else if (hasAlbum) {
                        separator = ", ";
                        audioTitle = audioTitle + album;
                        if (hasYear) {
                            audioTitle = audioTitle + separator + year;
                        }
                    } else if (hasYear) {
                        audioTitle = audioTitle + year;
                    }
                    audioTitle = audioTitle + ")";
                }
                if (audioItem.shouldShareUrl()) {
                    if (audioTitle.length() > 0) {
                        audioTitle = audioTitle + " ";
                    }
                    audioTitle = audioTitle + audioItem.url;
                }
            } else {
                // An item with no title falls back to its URL, and shouldShareUrl is not consulted
                // on this path; an empty URL leaves the text empty.
                audioTitle = "";
                String fileUri = audioItem.url;
                if (fileUri != null && fileUri.length() > 0) {
                    audioTitle = audioItem.url;
                }
            }
        }
        // Callers test for the empty string to substitute the app name.
        return audioTitle.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{audioTitle});
    }
    /**
     * Replaced whenever the playlist manager delivers a list; after onServiceConnected it may be
     * the same instance the service holds.
     */
    private Playlist playlist;
    private AdViewHolder trackInfoLoader;
    /**
     * Set while a configuration-change instance is being retained and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it is kept across recreation.
     */
    private boolean needRefreshAction;
    private static boolean firstLaunch = true;
    /**
     * Re-read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SetRingtoneReceiver setRingtoneReceiver;


    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    private static ParentHelper parentChecker = new ParentHelper();


    /**
     * Looks the view up once and caches it; if the layout has no such view the text is silently
     * dropped.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }


    /**
     * statusText is recorded even when no title view exists, so saved state and later no_track
     * comparisons still see the value.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }


    /**
     * Reconciles cache records with files on disk and with live playback, on a background thread,
     * reading the activity's fields directly. It returns a Boolean telling whether any record was
     * changed, and onPostExecute redraws the list when one was.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio272113 activity;


        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist reference is read once so a list swapped in while the task runs does
            // not change what is being walked.
            Playlist currentPlaylist = this.activity.playlist;
            // With no playlist or no cache service the task reports no change.
            if (currentPlaylist == null || this.activity.audioCacheService == null) {
                if (currentPlaylist != null) {
                    AudioCacheService service = this.activity.audioCacheService;
                }
                return Boolean.FALSE;
            }
            // When networkAvailable is false the file-existence tests below all fail, so pinned
            // items lose their flag and downloaded items drop to NONE; allowCaching separately
            // gates queued downloads.
            boolean networkAvailable = NetworkState.isCacheAllowed();
            boolean allowCaching = NetworkState.isDownloadAllowed();
            boolean modified = false;
            if (this.activity.audioService != null) {
                boolean playlistActive = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                // When another playlist is active, the empty item stands in for the current item;
                // isCurrentItem only counts together with playlistActive below.
                AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int playlistSize = currentPlaylist.size();
                // The loop checks cancellation before each item, so onStop's cancel ends the walk
                // at the next track.
                for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                    CacheItem.CacheState cacheState;
                    AudioCacheService service;
                    AudioItem audioItem = currentPlaylist.getItem(i);
                    if (audioItem == null) continue;
                    String fromUri = audioItem.url;
                    boolean isCurrentItem = audioItem.isSame(currentItem);
                    if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                        // A pinned record keeps its flag only while its cache file exists; a
                        // missing or empty file name counts as absent.
                        if (cacheItem.pinned) {
                            boolean fileExists = networkAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                this.activity.audioCacheService.setFlag(fromUri, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = networkAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists) {
                                this.activity.audioCacheService.setFlag(fromUri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued records are downloaded only for remote, non-live items and only
                        // when downloads are allowed; records left PLAYING or STREAMING on a track
                        // that is not currently played are set to STOPPED.
                        if (allowCaching && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                this.activity.audioCacheService.downloadIfAbsent(audioItem.url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentItem)) {
                            this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                    // Only the current item of the active playlist gets its live playback state
                    // written.
                    if (!playlistActive || !isCurrentItem) continue;
                    // Playing maps to STREAMING or PLAYING depending on whether the service
                    // streams; paused maps to PAUSED; any other state skips the write.
                    if (this.activity.audioService.isPlaying()) {
                        if (this.activity.audioService.isStreaming()) {
                            cacheState = CacheItem.CacheState.STREAMING;
                            service = this.activity.audioCacheService;
                        } else {
                            cacheState = CacheItem.CacheState.PLAYING;
                            service = this.activity.audioCacheService;
                        }
                    } else {
                        if (!this.activity.audioService.isPaused()) continue;
                        cacheState = CacheItem.CacheState.PAUSED;
                        service = this.activity.audioCacheService;
                    }
                    service.setStatus(fromUri, cacheState);
                    modified = true;
                }
            } else {
                // Without a playback service only the file-existence reconciliation runs.
                int playlistSize = currentPlaylist.size();
                for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                    AudioItem audioItem = currentPlaylist.getItem(i);
                    if (audioItem == null) continue;
                    String fromUri = audioItem.url;
                    if (this.activity.audioCacheService.isDownloaded(fromUri)) {
                        CacheItem cacheItem = this.activity.audioCacheService.getItem(fromUri);
                        if (cacheItem.pinned) {
                            boolean fileExists = networkAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!fileExists) {
                                this.activity.audioCacheService.setFlag(fromUri, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = networkAvailable && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (fileExists) {
                                this.activity.audioCacheService.setFlag(fromUri, true);
                            } else {
                                this.activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }
            return modified;
        }


        @Override
        protected final void onCancelled() {
        }


        /**
         * Runs on the main thread; the redraw happens only when the task was not cancelled,
         * something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object res) {
            Boolean changed = (Boolean) res;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Publishes a playlist with the same id, modes and owner but no tracks added to the manager,
     * then asks the manager to expand the four resource arrays and save the result to the JSON
     * file. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh
     * animation runs until then.
     */
    private void expandPlaylist() {
        Intent refreshIntent = new Intent("com.obviZo.Audio272113.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio272113_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272113/playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist emptyPlaylist = builder.build();
        Audio272113_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272113_track_files);
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272113_track_titles);
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272113_track_descriptions);
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272113_track_types);
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272113_playlist.json");
        // Expansion is asked to save, which is why the EXPANDED handler does not call savePlaylist
        // itself.
        refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(refreshIntent);
        this.startRefreshAnimation();
    }


    /**
     * Asks the manager to load the JSON playlist, passing the allowed age in milliseconds;
     * onCreate passes 0 while track info is shown or being fetched. A PLAYLIST_NOT_LOADED reply
     * makes the receiver fall back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent i = new Intent("com.obviZo.Audio272113.PlaylistManager.action.LOAD", null, this, Audio272113_PlaylistManager.class);
        i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272113_playlist.json");
        i.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(i);
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position and handles any pending auto-play. Nothing happens before onCreate has
     * set up the list view.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272113));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a running or paused session of this list is not restarted. Example:
                // paused on this same playlist gives false and playback is left alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The request is consumed even when the condition above declined to play.
                this.autoPlayTrack = -1;
            } else {
                if (!this.pendingAutoPlay) {
                    // With no auto-play request at all there is nothing left to do.
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }


    // Hands the new playlist to the service, carrying over the current track position where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or playlist leaves the service unchanged.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // When the service already holds this very instance, index mapping is skipped and
                // only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    // A playlist with a different identity is not handed over, so the service
                    // keeps playing its own list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    // If the service list's index is -1 or no longer points at the item being
                    // played, the item is looked up in the new list by item and then by URL.
                    // Example: the service plays index 4 and a track was inserted earlier in the
                    // new list, so indexOf finds it at 5.
                    if (newCurrentTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newCurrentTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            newCurrentTrackIndex = newPlaylist.indexOf(audioItem);
                            if (newCurrentTrackIndex == -1) {
                                newCurrentTrackIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            newCurrentTrackIndex = -1;
                        }
                    }
                    // An index not found, -1, leaves the new playlist's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(newCurrentTrackIndex)) {
                        newPlaylist.setCurrentIndex(newCurrentTrackIndex);
                    }
                }
                // The state is copied so the new list knows whether it is playing;
                // saveListPosition later stores it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // With no service playlist the new list is installed directly.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }


    /**
     * A named preferences file shared by shuffle and repeat settings, unlike getPreferences, which
     * keeps the per-activity list position.
     */
    private SharedPreferences getSettingsPrefs() {
        return this.getSharedPreferences("com.obviZo.AudioActivity", 0);
    }


    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = this.getSettingsPrefs();
        if (settings != null) {
            // The default is SEQUENTIAL; a stored string that is not a constant name makes valueOf
            // throw IllegalArgumentException.
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }


    /**
     * Saved preferences win; the local playlist, then the service, then SEQUENTIAL are consulted
     * only when no preferences object is available.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = this.getSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }


    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = this.getSettingsPrefs();
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }


    /**
     * Same fallback order as resolveShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = this.getSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }


    /**
     * SHUFFLE only switches the tint and keeps the drawable already set; SEQUENTIAL and any other
     * value restore the shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK get the active tint and OFF
     * the inactive one.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // This later filter is the one that remains, so the icon ends with activeColor
                    // in SRC_IN mode.
                    repeatIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }


    /**
     * Scrolls to the index saved by saveListPosition, defaulting to 0 on first run.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences settings = this.getPreferences(0);
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's state and current index; commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Identity is checked through isSamePlaylist, so a different instance of the same list still
     * counts as active.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }


    /**
     * Sets the mode on both the local and the service playlists, persists it and shows the toast.
     * The service list is reshuffled only when its order differs from the local one; when both are
     * the same instance, the shuffle above already applied, so it happens once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences settings = this.getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }


    /**
     * The service gets its mode through setRepeatMode, while the local list's field is set
     * directly; the mode is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        SharedPreferences settings = this.getSettingsPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }


    /**
     * OK and Cancel share one listener, which tells them apart by the button code; dismissing with
     * back or outside the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Before Android M there is no runtime write-settings grant, so this reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }


    /**
     * Request code and item index remembered across permission round trips; -1 marks no pending
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;


    /**
     * Expands the refresh action view now if the menu item exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        this.startProgressWhenReady = startWhenReady;
    }


    /**
     * Collapses the action view and clears the deferred start, so a later menu rebuild does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }


    /**
     * A phone type of 0 means the device has no telephony; a null manager is treated as having
     * telephony.
     */
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == 0) {
            telephony = false;
        }
        return telephony;
    }


    private LocalBroadcastManager localBroadcastManager;


    /**
     * Remembers the request, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, whose result onActivityResult handles. Any other button
     * or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // -1 is the positive button code of DialogInterface.
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obviZo"));
                                Audio272113.this.startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio272113.this.pendingRequestCode = -1;
                                Audio272113.this.pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio272113.this.pendingRequestCode = -1;
                        Audio272113.this.pendingItemId = -1;
                    }
                });
    }


    /**
     * Second step of setting a sound, after write settings. Request codes 1, 2 and 3 become sound
     * types 1, 2 and 4. With storage permission granted the service starts at once; otherwise a
     * rationale dialog or a direct request follows, and onRequestPermissionsResult receives the
     * same code.
     */
    private void ensureStorageAndSetSound(int requestCode, int selectedItemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = selectedItemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(Audio272113.this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Audio272113.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio272113.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio272113.this.pendingRequestCode = -1;
                                        Audio272113.this.pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio272113.this.pendingRequestCode = -1;
                                Audio272113.this.pendingItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // An unknown code starts nothing, but the pending state is still cleared below.
            switch (requestCode) {
                case 1:
                    this.startSetRingtoneService(selectedItemId, 1);
                    break;
                case 2:
                    this.startSetRingtoneService(selectedItemId, 2);
                    break;
                case 3:
                    this.startSetRingtoneService(selectedItemId, 4);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemId = -1;
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272113_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * A primary colour of -1 leaves the controls background alone; the accent colour goes to
     * applyThemeColors, which treats -1 as a request to derive colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            // onCreate inflates the controls stub with no assigned id, so this finds a view only
            // if the inflated layout itself carries this id.
            LinearLayout wrapper = (LinearLayout) this.findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(accentColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Runs each time the menu is shown, checking the submenu entries that match the resolved
     * modes; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                int menuItemId;
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Code 50 is the return from the system write-settings screen. If the grant now exists and a
     * request is pending, the flow continues to the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    this.ensureStorageAndSetSound(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Play hands the local playlist to the service and starts its play action at the current
     * index, or 0 without a playlist. Pause and stop only send actions. Prev and next go through
     * the service when this list is active, otherwise they just move the local cursor and redraw.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent serviceIntent = null;
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    // Returning here skips the remaining branches once the play intent has been
                    // sent.
                    return;
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                if (this.isCurrentPlaylistActive()) {
                    serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    // With this list not active, stepping only moves the highlighted track;
                    // nothing starts playing.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isCurrentPlaylistActive()) {
                    serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                // Each tap advances one step and shows a toast; the mode is also persisted by
                // setRepeatMode.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    /**
     * Returns true for the cases that set handled; the shuffle entries and repeat entries without
     * a playlist leave it false, so those items are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Intent i;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first so the list can return to it after the
                // refreshed playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                String title;
                // Prefers the service's now-playing text while it is prepared, ignoring the
                // no_track placeholder, and appends the URL when the item allows it; otherwise the
                // local current item supplies the text, and the app name is the last resort.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    title = AppUtils.getAppName(this, this.appNameId);
                    text = this.getString(R.string.listening_to, new Object[]{title});
                }
                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(i);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                handled = true;
                if (this.audioService != null) {
                    i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(i);
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Acts only when both the timer and the time view exist, and leaves the time visible so a stop
     * does not freeze it hidden.
     */
    private void resetTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * Builds the controls, list and listeners, restores saved dialog and title state, reads the
     * auto-play request, then starts the playlist on one of three paths: wait for a manager load
     * already running, load from file for expandable lists, or build directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio272113_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the ids declared inside the inflated controls layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) this.findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the view itself when adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppUtils.getAccentColor(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastLoadedHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item means a fetch was interrupted by recreation; it forces the
            // file load below to accept no cached age.
            if (this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The restored title is shown right away, before the service connects.
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never inherits a pending play of track 0.
        this.pendingAutoPlay = false;

        // When the manager is already loading, for example after recreation, no second load is
        // started; expandability is computed only on a fresh start, and the refresh animation
        // resumes if expansion is under way.
        if (Audio272113_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272113_track_types, R.array.Audio272113_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio272113_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272113_track_types, R.array.Audio272113_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours; while track info is shown or being fetched the maximum
                // age is 0. The result arrives through the receiver registered in onStart.
                long maxAgeMillis = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylistFile(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same id that expandPlaylist gives its list, so both paths produce playlists
                // with one identity.
                builder.id = "Audio272113/playlist_19";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio272113_track_files, R.array.Audio272113_track_titles, R.array.Audio272113_track_descriptions, R.array.Audio272113_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.resolveShuffleMode();
                trackBuilder.repeatMode = this.resolveRepeatMode();
                trackBuilder.ownerName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                // The built playlist goes straight to the adapter; there is no manager round trip
                // on this path.
                this.refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme until the swatch
        // callback supplies an accent.
        this.applyThemeColors(-1);
    }


    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while metadata
     * loads; 1 and other ids defer to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1:
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so the saved state stops reporting
                        // the dialog as open.
                        Audio272113.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio272113.this.showingTrackInfo = false;
                    }
                }).create();
                dialog = trackInfoDialog;
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the fetch and removes dialog 3 only while a task
                        // exists; without one the dialog just closes.
                        if (Audio272113.this.trackInfoTask != null) {
                            Audio272113.this.trackInfoTask.cancel(true);
                            Audio272113.this.trackInfoTask = null;
                            Audio272113.this.trackInfoItem = null;
                            Audio272113.this.removeDialog(3);
                        }
                    }
                });
                break;
        }
        return dialog;
    }


    /**
     * For dialog 2 it copies the track info fields into the view, hiding each optional row's
     * heading, divider and text when its value is null or empty. For dialog 3 it starts the
     * metadata fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View featuresView;
        View featureView;
        TextView textView;
        switch (id) {
            default:
                break;
            case 2:
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = this.trackInfoTitle;
                        // An empty title falls back to the track_has_no_title string, so the title
                        // row itself is never hidden.
                        if (title == null || title.length() <= 0) {
                            title = this.getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    featuresView = this.trackInfoView.findViewById(R.id.artist_heading);
                    featureView = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.GONE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.VISIBLE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    featuresView = this.trackInfoView.findViewById(R.id.album_heading);
                    featureView = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.GONE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.VISIBLE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    featuresView = this.trackInfoView.findViewById(R.id.year_heading);
                    featureView = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.GONE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.VISIBLE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    featuresView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    featureView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.GONE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.VISIBLE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    featuresView = this.trackInfoView.findViewById(R.id.description_heading);
                    featureView = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.GONE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (featuresView != null) {
                            featuresView.setVisibility(View.VISIBLE);
                        }
                        if (featureView != null) {
                            featureView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after layout, when the text has
                                // its height; the offset is restored only when a description
                                // exists.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, Audio272113.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case 3:
                // Reading the item here means the fetch starts each time the progress dialog is
                // prepared, including after recreation restores it.
                final AudioItem infoItem = this.trackInfoItem;
                if (infoItem != null) {
                    if (infoItem.streamType.isLive()) {
                        // Live streams are queried only when isDifferentHtml allows; otherwise the
                        // dialog opens at once with empty stream info.
                        if (this.isDifferentHtml(infoItem.url)) {
                            this.trackInfoItem = infoItem;
                            MetadataTask2 newTask = new MetadataTask2(new Audio272113$16(this, infoItem));
                            this.trackInfoTask = newTask;
                            newTask.execute(new String[]{infoItem.url});
                        } else {
                            this.showTrackInfo(infoItem, TrackInfo2.empty());
                        }
                    } else {
                        this.trackInfoItem = infoItem;
                        Audio272113$17 listener = new Audio272113$17(this, infoItem);
                        if (infoItem.isAsset()) {
                            AssetInfoTask newAssetTask = new AssetInfoTask(listener);
                            this.trackInfoTask = newAssetTask;
                            try {
                                String trackPath = infoItem.url;
                                String audioFolderName = this.playlist != null ? this.playlist.folder : null;
                                // Asset paths are relative to the playlist folder when one is set.
                                // Example: folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (audioFolderName != null && !"".equals(audioFolderName)) {
                                    trackPath = audioFolderName + "/" + trackPath;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(trackPath);
                                newAssetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio272113$18(this, infoItem));
                                }
                            }
                        } else {
                            MetadataTask newMetadataTask = new MetadataTask(listener);
                            this.trackInfoTask = newMetadataTask;
                            newMetadataTask.execute(new String[]{infoItem.url});
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio272113.this.removeDialog(3);
                        }
                    });
                }
                break;
        }
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }


    /**
     * Codes 1, 2 and 3 start the ringtone, notification or alarm sound for the remembered item
     * when the first result is granted; a denial does nothing further. The pending state is
     * cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingItemId, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }


    /**
     * Group ids carry the action and the item id carries the playlist index. An invalid index adds
     * nothing at all; a valid index with a null item still gets the sound and share entries under
     * a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        AudioItem item;
        if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
            item = this.playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, itemId);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag, matching the check in
            // startSetRingtoneService.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * An item id of -1 goes to the superclass; everything else dispatches on the group id, with
     * unknown groups also going to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        switch (itemId) {
            case -1:
                handled = super.onContextItemSelected(item);
                break;
            default:
                String title;
                AudioItem selectedItem;
                switch (item.getGroupId()) {
                    case 1:
                        // Sound entries check the write-settings grant first and storage
                        // permission second; each missing grant detours through a dialog that
                        // resumes the flow afterwards.
                        if (this.ringtoneEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStorageAndSetSound(1, itemId);
                            } else {
                                this.requestWriteSettingsPermission(1, itemId);
                            }
                        }
                        break;
                    case 2:
                        if (this.notificationEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStorageAndSetSound(2, itemId);
                            } else {
                                this.requestWriteSettingsPermission(2, itemId);
                            }
                        }
                        break;
                    case 3:
                        if (this.alarmEnabled) {
                            if (this.canWriteSettings()) {
                                this.ensureStorageAndSetSound(3, itemId);
                            } else {
                                this.requestWriteSettingsPermission(3, itemId);
                            }
                        }
                        break;
                    case 4:
                        // Share text comes from buildNowPlayingText, with the app name used when
                        // that text is empty.
                        if (this.shareEnabled) {
                            Intent i = null;
                            if (this.playlist != null) {
                                selectedItem = this.playlist.getItem(itemId);
                                if (selectedItem == null) {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                } else {
                                    String text = this.buildNowPlayingText(selectedItem);
                                    if (text.length() == 0) {
                                        String appName = AppUtils.getAppName(this, this.appNameId);
                                        text = this.getString(R.string.listening_to, new Object[]{appName});
                                    }
                                    i = new Intent(Intent.ACTION_SEND);
                                    i.setType("text/plain");
                                    i.putExtra(Intent.EXTRA_TEXT, text);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (i != null) {
                                this.startActivity(i);
                            }
                        }
                        break;
                    case 6:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // Storing the item before showDialog(3) matters, because
                                // onPrepareDialog reads it to start the fetch.
                                this.trackInfoItem = selectedItem;
                                this.showDialog(3);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        if (this.audioService != null) {
                            boolean playing = false;

                            if (this.playlist != null) {
                                // Pause is sent only when the chosen row is the current track of
                                // the playlist the service is playing.
                                playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                            }
                            if (playing) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent pause = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                this.startService(pause);
                            }
                        }
                        break;
                    case 17:
                        if (this.audioService != null) {
                            boolean playing = false;
                            if (this.playlist != null) {
                                playing = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                            }
                            if (playing) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                this.startService(stop);
                            }
                        }
                        break;
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // For the current track of the active list, the player seeks to 0 and
                            // the cached progress is reset; for any other track only the cached
                            // progress is reset, which needs the cache service.
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.trackIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // Without a bound cache service the delete goes out as a service
                                // intent instead.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.deleteCached(selectedItem.url);
                                } else {
                                    Intent deleteCachedIntent1 = new Intent("com.obviZo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteCachedIntent1.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
                                    this.startService(deleteCachedIntent1);
                                }
                            }
                        }
                        break;
                    case 11:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            // Only remote, non-live items can be downloaded. The play intent
                            // carries the index, playlist id, manager prefix, title when present,
                            // and a PendingIntent that reloads the playlist file; it is handed to
                            // the download as the action to run once the file is ready.
                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
                                int playRequestCode = RequestCodes.next();
                                Playlist playlistSnapshot = this.playlist;
                                title = selectedItem.title;
                                Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                                if (playlistSnapshot != null) {
                                    playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlistSnapshot.id);
                                }
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272113_PlaylistManager.getPrefixName());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.obviZo.extra.TITLE", title);
                                }
                                Intent loadPlaylistIntent = Audio272113_PlaylistManager.createLoadIntent(this, "Audio272113_playlist.json");
                                // Separate request codes from RequestCodes.next() keep the load
                                // and play PendingIntents distinct from each other.
                                PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                if (playPendingIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    if (this.audioCacheService != null) {
                                        // Without a bound cache service the same download with
                                        // autoplay is requested through an intent.
                                        this.audioCacheService.download(selectedItem.url, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadCacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadCacheIntent.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
                                        downloadCacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                        downloadCacheIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(downloadCacheIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                        break;
                    case 12:
                        if (this.playlist != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            // Downloads without autoplay, under the same remote and non-live rule
                            // as group 11.
                            if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadIfAbsent(selectedItem.url);
                                } else {
                                    Intent downloadCacheIntent2 = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadCacheIntent2.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
                                    downloadCacheIntent2.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                    this.startService(downloadCacheIntent2);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs the bound cache service; no intent fallback exists on
                        // this path.
                        if (this.playlist != null && this.audioCacheService != null) {
                            selectedItem = this.playlist.getItem(itemId);
                            if (selectedItem != null) {
                                this.audioCacheService.cancelDownload(selectedItem.url);
                            }
                        }
                        break;
                    default:
                        handled = super.onContextItemSelected(item);
                        break;
                }
                break;
        }
        return handled;
    }


    /**
     * Moves the local cursor, then takes the item from the adapter. Playback starts only when the
     * adapter yields an item and a service exists: the playlist is handed over and the play action
     * sent with the index. If the service is not bound yet, the same intent is used to bind;
     * otherwise the UI is refreshed now.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            serviceIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            this.startService(serviceIntent);
            // Clearing the cached title view forces a fresh lookup on the next title update.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(serviceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }


    /**
     * The share item is pinned as an always-visible icon or removed, and the refresh item is kept
     * only when needed. Its reference is captured so a deferred refresh animation can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }


    /**
     * Reloads the ad into the same container onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The scroll offset is read from the live dialog only while it is showing; otherwise no offset
     * is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastLoadedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }


    /**
     * Stops the background fetch and the blinker and drops the service reference; unbinding has
     * already happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }


    /**
     * For expandable lists the manager's saved status decides the reload: EXPANDED expands again,
     * SAVED loads the file with a 24-hour maximum age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio272113_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition finds a recent row.
        this.saveListPosition();
        this.retainingInstance = false;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Reads the player type, binds the playback service unless a bind is bound or pending, binds
     * the cache service, and registers three local receivers if they are not already registered.
     * The closing updatePlaybackUi shows the idle state until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent requestIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            requestIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            this.bindService(requestIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, leaving the flag false
            // so onStop does not unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceFilter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceFilter.addAction("com.obviZo.SetRingtoneService.ERROR");
            setRingtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, setRingtoneServiceFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.obviZo.Audio272113.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        this.updatePlaybackUi();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause clears it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services, unregisters the receivers, and drops cached views. The order mirrors
     * onStart so the next start re-creates everything.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio272113_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }


    /**
     * The SAVE intent carries only the file name, so the playlist itself is published through
     * setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obviZo.Audio272113.PlaylistManager.action.SAVE", null, this, Audio272113_PlaylistManager.class);
        String filename = "Audio272113_playlist.json";
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        Audio272113_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }


    /**
     * Empty text shows nothing; otherwise the single Toast is created once and its text replaced.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }


    /**
     * With -1 the active colour comes from the toolbar theme's primary text colour, and it stays
     * unchanged if that theme attribute resolves to 0. The inactive colour starts equal to it and
     * is derived through getSecondaryColor when the theme exists. The playback controls and time
     * texts get the active tint; shuffle and repeat start with the inactive one.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int currentThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (currentThemeResId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, currentThemeResId));
            }
        } else {
            this.activeColor = accentColor;
        }

        this.inactiveColor = this.activeColor;
        int currentThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (currentThemeResId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, currentThemeResId), this.activeColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }


    @Override
    public final void onItemClick(int itemId) {
        // Negative ids are ignored, so such a click starts nothing.
        if (itemId < 0) {
            return;
        }
        this.playTrack(itemId);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }


    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obviZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    /**
     * Registered for playback broadcasts from onStart to onStop; it ignores everything while the
     * service is playing some other playlist, so another list's session does not drive this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String value;
            int position;
            String action = intent.getAction();
            if (!Audio272113.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio272113.this.seekBar != null) {
                    // A missing position extra reads as 0.
                    position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    Audio272113.this.seekBar.setProgress(position);
                    Audio272113.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                if (value == null) {
                    value = "";
                }
                // Empty text shows no_track; non-empty text arriving while stopped blanks the
                // title if a real title is currently shown. Example: stopped with "Song" displayed
                // and new text "Song" gives an empty title.
                if (value.length() == 0) {
                    value = Audio272113.this.getString(R.string.no_track);
                } else if (Audio272113.this.audioService != null && Audio272113.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio272113.this.statusText != null && !Audio272113.this.statusText.equals(Audio272113.this.getString(R.string.no_track))) {
                    value = "";
                }
                Audio272113.this.setTrackTitle(value);
            } else if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                value = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    // Playing calls updatePlaybackUi, which restarts the one-second poll; Paused
                    // starts blinking; Preparing shows the service text and the pause button at
                    // 0:00; Stopped resets the bar and times and blanks any real title. Other
                    // states only redraw the rows.
                    case Playing:
                        Audio272113.this.updatePlaybackUi();
                        Audio272113.this.updatePlayPauseButtons(true);
                        Audio272113.this.resetTitleBlink();
                        break;
                    case Paused:
                        Audio272113.this.updatePlayPauseButtons(false);
                        if (Audio272113.this.blinker != null) {
                            Audio272113.this.blinker.start();
                        }
                        break;
                    case Preparing:
                        if (Audio272113.this.audioService != null) {
                            Audio272113.this.setTrackTitle(Audio272113.this.audioService.getNowPlayingText());
                        }
                        Audio272113.this.updatePlayPauseButtons(true);
                        Audio272113.this.resetTitleBlink();
                        if (Audio272113.this.seekBar != null) {
                            Audio272113.this.seekBar.setProgress(0);
                        }
                        Audio272113.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (Audio272113.this.seekBar == null) {
                            Audio272113.this.seekBar = (SeekBar) Audio272113.this.findViewById(R.id.seekbar);
                        }
                        if (Audio272113.this.seekBar != null) {
                            Audio272113.this.seekBar.setProgress(0);
                        }
                        Audio272113.this.setCurrentTimeText("0:00");
                        Audio272113.this.updatePlayPauseButtons(false);
                        Audio272113.this.resetTitleBlink();
                        if (Audio272113.this.statusText != null && !Audio272113.this.statusText.equals(Audio272113.this.getString(R.string.no_track))) {
                            Audio272113.this.setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = Audio272113.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String msg = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (msg != null) {
                    Audio272113.this.setTrackTitle(msg);
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }


    /**
     * Handles the manager's results: loaded or expanded playlists replace the local one, a failed
     * load falls back to expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean playingPlaylist;
            Playlist loadedPlaylist;
            String status;
            action = intent.getAction();
            if ("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local list is replaced, so it compares the service with the
                // old list; it is true when the service holds no playlist or the same one.
                playingPlaylist = Audio272113.this.audioService != null
                        && (Audio272113.this.audioService.getPlaylist() == null || Audio272113.this.audioService.getPlaylist().isSamePlaylist(Audio272113.this.playlist));
                // Modes are resolved before the swap because the fallback chain reads the current
                // local playlist.
                Playlist.RepeatMode repeatMode = Audio272113.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio272113.this.resolveShuffleMode();
                loadedPlaylist = Audio272113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio272113.this.playlist = loadedPlaylist;
                    Audio272113.this.playlist.repeatMode = repeatMode;
                    Audio272113.this.playlist.shuffleMode = shuffleMode;
                    // The service is updated before refreshList so the auto-play check there sees
                    // the new list.
                    Audio272113.this.syncServicePlaylist(Audio272113.this.playlist);
                    Audio272113.this.refreshList();
                    Audio272113.this.updateShuffleIcon(Audio272113.this.resolveShuffleMode());
                    Audio272113.this.updateRepeatIcon(Audio272113.this.resolveRepeatMode());
                    // A loaded list is saved back; the expanded path skips this because expansion
                    // was asked to save.
                    Audio272113.this.savePlaylist();
                    if (playingPlaylist) {
                        Audio272113.this.audioService.setPlaylist(Audio272113.this.playlist);
                        Audio272113.this.audioService.trackIndex = 0;
                    }
                    Audio272113.this.updatePlaybackUi();
                    // Resumes blinking when the freshly loaded list is paused in the service.
                    if (Audio272113.this.audioService != null && Audio272113.this.isCurrentPlaylistActive() && Audio272113.this.audioService
                            .getState() == AudioService.PlaybackState.Paused && Audio272113.this.blinker != null) {
                        Audio272113.this.blinker.start();
                    }
                }
            } else if ("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding the resource arrays.
                Audio272113.this.expandPlaylist();
            } else if ("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playingPlaylist = Audio272113.this.audioService != null
                        && (Audio272113.this.audioService.getPlaylist() == null || Audio272113.this.audioService.getPlaylist().isSamePlaylist(Audio272113.this.playlist));
                Playlist.RepeatMode repeatMode = Audio272113.this.resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio272113.this.resolveShuffleMode();
                loadedPlaylist = Audio272113_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio272113.this.playlist = loadedPlaylist;
                    Audio272113.this.playlist.repeatMode = repeatMode;
                    Audio272113.this.playlist.shuffleMode = shuffleMode;
                    Audio272113.this.syncServicePlaylist(Audio272113.this.playlist);
                    Audio272113.this.refreshList();
                    Audio272113.this.updateShuffleIcon(Audio272113.this.resolveShuffleMode());
                    Audio272113.this.updateRepeatIcon(Audio272113.this.resolveRepeatMode());
                    if (playingPlaylist) {
                        Audio272113.this.audioService.setPlaylist(Audio272113.this.playlist);
                        Audio272113.this.audioService.trackIndex = 0;
                    }
                }
                // The animation stops even when the manager supplied no playlist.
                Audio272113.this.stopRefreshAnimation();
            } else if ("com.obviZo.Audio272113.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obviZo.Audio272113.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING acts; an unknown status string makes valueOf throw.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio272113.this.stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
