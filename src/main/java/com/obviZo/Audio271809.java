/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and mode commands to a bound AudioService, mostly as start-service
 * intents. onStart binds the player and cache services and registers three local broadcast
 * receivers. onStop saves the playlist, unbinds and unregisters, so every path that needs a
 * service must cope with audioService or cacheService being null. Loading and expanding the
 * playlist happen in Audio271809_PlaylistManager, and the results come back as broadcasts to
 * PlaylistManagerReceiver, which swaps in the new playlist and reconciles it with the service's.
 * Shuffle and repeat modes persist in shared preferences and are applied to both the local and the
 * service playlist. Context-menu actions set ringtones after permission checks, share text, manage
 * cache downloads and fill a track-info dialog from background tasks.
 */
package com.obviZo;

import android.Manifest;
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
import android.content.res.Resources;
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
 * Serves as the click listener for the control buttons and as PlaylistAdapter's item-click
 * listener and context-menu creator; refreshPlaylistView passes this activity to the adapter in
 * all three roles.
 */
public class Audio271809 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Static and shared by every instance of the activity; its one use is isParentReachable, which
     * asks it about the "material" parent.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    private static boolean isFirstLaunch = true;

    /**
     * Found in onCreate. playTrack, updateProgressUi, onClick and the receivers call getAdapter on
     * it without a null check, so they must not run before onCreate.
     */
    protected RecyclerView playlistView;
    /**
     * restoreListPosition scrolls with it and saveListState reads the first fully visible row from
     * it; both skip their work while it is null.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Scroll offset of the description in the track-info dialog. onSaveInstanceState stores it,
     * onPrepareDialog reapplies it through a posted scrollTo, and showTrackInfo resets it to 0 for
     * freshly fetched info.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by dialog 2. fillTrackInfo writes them and the saved-instance bundle carries
     * them across recreation; a null or empty value hides that field's heading, divider and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Item whose details are being fetched for dialog 3. It is set before showDialog(3) and
     * cleared when the fetch finishes, fails or is cancelled. It is parcelled into saved state, so
     * onCreate can tell that a fetch was in progress.
     */
    AudioItem pendingItem;

    /**
     * Background fetch feeding the track-info dialog. The progress dialog's cancel listener and
     * onDestroy both cancel it and set it to null.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so that a write on one thread is seen by hasNewHtml on another. It is restored from
     * the "LastBad7Html" bundle key and compared against a stream url before a live-stream lookup
     * starts.
     */
    volatile String lastErrorHtml;

    /**
     * True while the track-info dialog should be up. Its OK button and cancel clear it, and
     * onCreate uses it to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * -1 marks it as not computed yet; onCreate fills it once from AppUtils, and the share paths
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int accentColor = -1;

    /**
     * The activity's own playlist, which can be a different object from the service's. Load and
     * expand broadcasts replace it, and onServiceConnected swaps in the service's instance when
     * both are the same playlist.
     */
    private Playlist playlist;

    private AdViewHolder cacheListener;

    private TextView titleView, currentTimeView, totalTimeView;

    private SeekBar seekBar;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and carried in saved state.
     */
    private boolean needRefreshAction;

    /**
     * The refresh menu item, expanded as a progress indicator while an expansion runs. It is null
     * before the menu exists or after the item is removed, which is why showRefreshItem falls back
     * to progressPending.
     */
    private MenuItem refreshItem;

    private ImageButton playButton, pauseButton;

    /**
     * One toast that is reused, so rapid shuffle or repeat feedback replaces the shown text
     * instead of queueing more toasts.
     */
    private Toast toast = null;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Set once the player connection arrives and cleared by onServiceDisconnected and onStop.
     * playTrack binds again only while it is false.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called for the player, before the connection arrives. onStart
     * will not bind a second time while it is set, and onStop unbinds when either this or
     * serviceBound is set, which also covers a bind still in flight.
     */
    private boolean bindRequested = false;

    /**
     * onStart registers this and the other two receivers; onStop unregisters them and sets them to
     * null, so a null field means not registered.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether the title may be replaced, and it is kept in saved state.
     */
    private String statusText;

    /**
     * Set by onServiceConnected and cleared in onDestroy. Commands check it for null and then send
     * intents to its class rather than calling it directly.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Bound cache service; null until the connection arrives. The context-menu paths fall back to
     * DOWNLOAD or DELETE intents while it is null.
     */
    private AudioCacheService cacheService;

    /**
     * onStart sets it from bindService's return value, and the connection sets it true again;
     * onStop unbinds only when it is set.
     */
    private boolean cacheBound;

    /**
     * Started once per cache connection and cancelled in onStop, so a sync never outlives the
     * binding it reads from.
     */
    private CacheSyncTask cacheTask;

    /**
     * When true, the next refreshPlaylistView or player connection starts track 0 if no
     * autoPlayTrack is waiting. Each consumer clears it after acting.
     */
    private boolean refreshPending;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects load versus direct build in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a ringtone request across the permission dialog, the system settings screen and
     * the permission callback. -1 in either field means nothing is pending, and every exit path
     * resets both.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;

    /**
     * Connection to the player service. It also acts as the point where a playlist built before
     * the service existed is handed over and where a queued autoplay finally starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get() can return null, so
            // everything below tests audioService before using it.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            // Refreshes the seek bar, times, title and buttons first, so the screen matches the
            // service before any track is started below.
            updateProgressUi();

            // A service paused on this playlist makes the current-time text blink, as it does
            // after a Paused broadcast.
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, gets ours at index 0 without
                // autoplay, so binding alone never starts sound.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same playlist, the activity adopts the service's instance
                    // so both share one object, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track requested by the launch intent wins over refreshPending. Both are
                // cleared after one start, so a later reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            // Indicators are refreshed after the connection because the mode getters can fall back
            // to the service when no preferences exist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Once connected it fixes the cache file and starts one
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            // Sets "audio_cache.dat" as the current file before mergeAndDelete runs on the
            // activity-specific file, so the merge happens with the current file already in place.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio271809_cache.dat");

            // The task reads playlist and service state through the activity field set here, and
            // onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio271809.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Preferences file shared under the name "com.obviZo.AudioActivity" that holds PLAYLIST_MODE
     * and REPEAT_MODE. The list position instead goes to getPreferences, which is tied to this
     * activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.obviZo.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Records the request in progressPending first. If the menu is not built yet,
     * onCreateOptionsMenu sees the flag and calls this again once refreshItem exists; the flag is
     * cleared only after the item is expanded.
     */
    private void showRefreshItem() {
        progressPending = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }

    /**
     * Collapses the progress item if it exists and always clears the pending flag, so a later menu
     * rebuild does not show progress again.
     */
    private void hideRefreshItem() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Polls the service once a second while it plays. It reposts itself only after seeing
     * isPlaying, so a pause or stop ends the loop; updateProgressUi and the Playing broadcast
     * start it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the time text shows "0:00"
                    // instead of a formatted value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1 for none. refreshPlaylistView or
     * the player connection consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Starting tints for the controls; applyToolbarTheme, called at the end of onCreate, replaces
     * both.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * Background colour of the music-controls bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Refresh progress that was requested before the menu item existed. It is kept in saved state
     * under "StartProgressWhenActionReady".
     */
    private boolean progressPending;

    /**
     * All five start true. Each gates one context-menu entry or the share action, and the matching
     * handler checks it again.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true,
            showAlarmMenu = true, showShareMenu = true, showShareAction = true;

    /**
     * Each tick flips the current-time text. Because blinkVisible starts false, the first tick
     * hides the text and the second shows it again. stopBlinking forces it visible, so the text is
     * never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private boolean blinkVisible = false;

    /**
     * Created during construction, so posts run on the thread that built the activity. Dialog work
     * from fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Lower-cases "Audio" and appends a suffix, giving "audio_event".
     */
    private static String sendAnalyticsEvent() {
        String category = "Audio".toLowerCase();
        return category + "_event";
    }

    /**
     * True only when the service is connected and holds a playlist that isSamePlaylist as ours. UI
     * updates check this so that playback started elsewhere does not drive this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Finds the view lazily and caches it; a missing view is ignored. The same pattern is used for
     * the current-time text and the title.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Records statusText even when the title view cannot be found, so comparisons with no_track
     * stay correct and the text survives in saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Forces the time text visible after stopping, because the timer may have stopped while the
     * text was hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback counts as playing only for this screen's playlist, so another playlist playing
        // in the service still shows the play button here.
        if (isPlaying && isPlayingCurrentPlaylist())
            isPlaying = true;
        else
            isPlaying = false;
        // The play and pause buttons are always shown opposite each other; a missing button is
        // just skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(
                    R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL restores the plain icon with
     * the inactive tint, and any other value does the same before returning early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            Resources res = getResources();
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(
                            res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist first and shuffles it if needed, then applies it to
     * the service's playlist. The service copy is shuffled only when there is no local playlist or
     * hasSameOrder reports a different order. The choice is committed synchronously, and menu
     * callers pass null feedback to stay silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist currentPlaylist = (audioService != null ?
                audioService.getPlaylist() : null);
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !currentPlaylist.hasSameOrder(playlist)))
                currentPlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon. The final
     * tint is inactive for OFF and active for the other two.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Resources res = getResources();
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(
                            res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, refreshes the icon and commits
     * "REPEAT_MODE", so getRepeatMode returns the new value right away.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * The stored preference wins. The fallback chain of local playlist, then service, then OFF is
     * reached only when loadRepeatMode returns null, which happens only when getPrefs() returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns OFF when no value is stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not the name of a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then local playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        return mode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * there only if the layout manager exists.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, together with the
     * playlist's playback state name and current index. Nothing is written while the layout
     * manager is null.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString(
                                "playerState", playlist.playbackState.name()
                        );
                        int pIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", pIndex);
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshPlaylistView() {
        if (playlistView == null)
            return;
        // The adapter is created only once, with this activity as item listener, context-menu
        // creator and context. Later calls only swap its playlist, which keeps the RecyclerView's
        // adapter instance.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio271809));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist:
            // && binds tighter than ||. Example: with the service playing another playlist,
            // neither part holds, so nothing starts, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh this returns before the reset below, so refreshPending
                // stays false and nothing plays.
                if (!refreshPending)
                    return;
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService)
                    playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Moves the local index first, then looks the item up through the adapter, so adapter
     * positions must equal playlist indexes. With no adapter item or no service, only the local
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            // Hands the playlist to the service before the PLAY intent, so the TRACK_INDEX extra
            // indexes into the playlist the service now holds.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio271809.this, audioService.getClass());
            intent.putExtra("com.obviZo" +
                    ".extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateProgressUi treat the title as stale and
            // replace it with the service's now-playing text.
            titleView = null;
            if (serviceBound)
                updateProgressUi();
            else {
                // If the player is not bound yet, the same PLAY intent is used to bind, and
                // onServiceConnected then updates the UI.
                bindRequested = true;
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The seek bar is looked up
     * again on every call because onStop drops it.
     */
    private void updateProgressUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only for this screen's playlist; otherwise everything resets to
            // zero and no_track.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    // The seek bar range is the track duration as the service reports it, and
                    // positions use the same unit.
                    seekBar.setMax(duration);
                    // The title is replaced only when it is stale: the view was dropped, nothing
                    // was set yet, or it still shows no_track. An error message or other set text
                    // is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(
                            getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String position = "0:00";
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        position = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(position);
                    String total = "0:00";
                    duration = audioService.getDuration();
                    if (duration != -1)
                        total = TimeFormatter.format(duration);
                    setTotalTimeText(total);
                    // Starts the one-second poll only while playing; a paused track keeps its
                    // static position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                // Only user drags seek, and only on this screen's playlist. The
                                // time text follows the thumb either way, while programmatic
                                // setProgress calls from the poll are ignored here.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                // Uses the live isPlaying value; updatePlayPauseButtons checks the playlist match
                // again.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The rows are redrawn because they may show per-track playback state that has
                // just been reset.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores null or empty text. The single toast is created on first use and then only has its
     * text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Ringtone files need shared storage, so startRingtoneService refuses to run unless the state
     * is exactly MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Counts the device as a phone when TelephonyManager is missing or reports any type other than
     * PHONE_TYPE_NONE. A false result hides the ringtone menu entry and blocks ringtone type 1.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(
                        Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent serviceIntent = new Intent(
                "com.obviZo.Audio271809.PlaylistManager.action.LOAD",
                null, this, Audio271809_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILENAME", "Audio271809_playlist.json"
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge
        );
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.obviZo.Audio271809.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio271809_PlaylistManager.class
        );
        // Builds an empty playlist that carries only id, source, modes and owner name, and
        // publishes it through setCurrentPlaylist before the EXPAND intent. The tracks themselves
        // travel as the resource array ids below.
        Playlist.PlaylistBuilder expander =
                new Playlist.PlaylistBuilder(this);
        expander.id = "Audio271809/playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();
        Audio271809_PlaylistManager.setCurrentPlaylist(expander.build());
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271809_track_files
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271809_track_titles
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271809_track_descriptions
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271809_track_types
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILENAME", "Audio271809_playlist.json"
        );
        // Requests a save after expanding, which is why the EXPANDED handler, unlike the LOADED
        // one, does not call savePlaylist.
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true
        );
        startService(serviceIntent);
        // Shows refresh progress until the EXPANDED broadcast or an ERROR_EXPANDING status hides
        // it.
        showRefreshItem();
    }

    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.obviZo.Audio271809.PlaylistManager.action.SAVE",
                null, this, Audio271809_PlaylistManager.class
        );
        serviceIntent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILENAME", "Audio271809_playlist.json"
        );
        // The playlist is published through the static setter before the SAVE intent is started;
        // the intent carries only the file name.
        Audio271809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    // Hands a reloaded playlist to the service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. A service that has no playlist yet
        // still receives the new one below.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.getLock();
                // Reconciliation runs only when the service holds a different object. Callers
                // assign playlist before calling, so this is true whenever the service still holds
                // an older instance.
                if (currentPlaylist != playlist) {
                    // A service playing some other playlist is left untouched, and the method
                    // returns before setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = currentPlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the service's
                    // current item. Otherwise the current item is searched in the new playlist,
                    // first as an item and then by url, so a track that moved position keeps
                    // playing.
                    if (index == -1 ||
                            !AudioItem.areSame(
                                    currentPlaylist.getItem(index),
                                    audioService.getCurrentItem()
                            )) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.url);
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own index
                    // alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copies the service's playback state so the list shows the right state for the
                // track.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * that the file exists at the path the service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Category name reported for this screen.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the localized activity title.
        return getString(R.string.Audio271809_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Maps ringtone types to labels: 1 is ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getTypeLabel(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(type));
        }
        return getString(resId);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that branches on which; the cancel listener covers back
        // presses and touches outside the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used when the app cannot write system settings. The pending fields are stored before the
     * dialog; OK opens the system write-settings screen with request code 50, and onActivityResult
     * retries from there.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel, dismissal and any unexpected button all clear the pending
                        // request, so a stale index can never be applied later.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index and item, not a
     * live stream, and for ringtone type 1 a phone. The first failure shows a long toast and stops
     * the request.
     */
    private void startRingtoneService(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.streamType.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() &&
                            ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Sends the item, the playlist's folder and the type to
                        // SetRingtoneService; its result broadcasts reach SetRingtoneReceiver.
                        Intent serviceIntent = new Intent(
                                this, SetRingtoneService.class
                        );
                        serviceIntent.putExtra(
                                "com.obviZo.SetRingtoneService.AUDIO_ITEM",
                                audioItem
                        );
                        serviceIntent.putExtra(
                                "com.obviZo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        serviceIntent.putExtra(
                                "com.obviZo.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType
                        );
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so it is reported as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm and map to types 1, 2
     * and 4. The same codes are used for the storage-permission request, so
     * onRequestPermissionsResult can map them the same way.
     */
    private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                Audio271809.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, a confirm dialog comes first; its OK button
            // requests the permission with the stored pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio271809.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio271809.this,
                                                new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // Without a rationale, the permission is requested directly, and the answer
                // arrives in onRequestPermissionsResult with this code.
                ActivityCompat.requestPermissions(
                        Audio271809.this,
                        new String[]
                                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission is already granted, so the service starts immediately and the pending
            // state is cleared.
            switch (requestCode) {
                case 1:
                    startRingtoneService(trackIndex, 1);
                    break;
                case 2:
                    startRingtoneService(trackIndex, 2);
                    break;
                case 3:
                    startRingtoneService(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Share text for an item. With title "Song", artist "A" and year "1999" the inner text is
     * "Song (A, 1999)". With only an album "B" it is "Song (B)". Without a title the URI is used;
     * with neither the inner text is empty. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // An empty result stays "" rather than being wrapped, so callers can test its length and
        // use their own fallback.
        String text = "";
        if (audioItem != null) {
            String titleText = audioItem.title;
            if (titleText != null && titleText.length() > 0) {
                String artistText = audioItem.artist;
                String albumText = audioItem.album;
                String yearText = audioItem.year;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
                // With title "Song", artist "A", album "B" and year "1999", the steps give "Song
                // (A, B, 1999)". The parentheses are added only when at least one of the three is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    String metaText = titleText + " (";
                    if (hasArtist) {
                        metaText += artistText;
                        if (hasAlbum)
                            metaText += ", " + albumText;
                        if (hasYear)
                            metaText += ", " + yearText;
                    } else if (hasAlbum) {
                        metaText += albumText;
                        if (hasYear)
                            metaText += ", " + yearText;
                    } else if (hasYear) {
                        metaText += yearText;
                    }
                    titleText = metaText + ")";
                }
                // When the item allows sharing its url, the url follows the title text after a
                // space. This happens only in the branch with a title.
                if (audioItem.shouldShareUrl()) {
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += audioItem.url;
                }
                text = titleText;
            } else if (audioItem.url != null &&
                    audioItem.url.length() > 0) {
                text = audioItem.url;
            }
        }
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored so that a click on a row without a valid position does
        // nothing.
        if (position < 0)
            return;
        playTrack(position);
        sendAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu item ids carry the track position and group ids carry the action, so
        // onContextItemSelected can find both. An invalid position builds an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track-info dialog; addTrackItems receives the same item and
                // position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, audioItem, position);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the refusal in
            // startRingtoneService.
            if (showRingtoneMenu && hasPhoneHardware())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on view id. Play, pause and stop go to the service as intents, prev and next fall
     * back to the local playlist, and the two indicators change and persist the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service and starts the local current index,
                    // or 0 with no playlist, so pressing play here always switches the service to
                    // this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.obviZo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.obviZo.extra.PLAYER_TYPE", 0
                    );
                    startService(intent);
                    sendAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, prev and next are sent to it. Otherwise only
                // the local index moves and the list is redrawn; with no playlist a toast is
                // shown.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode, preference first, so the button works even
                // before the service connects.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with id -1 do not carry a track position and are left to the base class.
        if (itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6 records the item and shows the progress dialog; onPrepareDialog for id 3 then
        // starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                if (showRingtoneMenu) {
                    // Without settings-write permission the request first goes through the system
                    // settings screen; with it, the storage-permission step runs directly.
                    if (canWriteSettings())
                        applyRingtoneWithPermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        applyRingtoneWithPermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        applyRingtoneWithPermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Builds the same text as the options-menu share, falling back to
                            // "listening to" plus the app name when the item has neither title nor
                            // url.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;
            case 11:
                // Download the track and let the cache service start playback when done.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Only remote, non-live items can be downloaded; other items fall through to
                    // return true without any action.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // A fresh request code makes this PendingIntent distinct from others built
                        // for the same service, so a later download does not replace this one's
                        // extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.obviZo.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio271809_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.obviZo.extra.TITLE", title);
                        // The play intent also carries a PendingIntent that reloads this playlist
                        // file, built with another fresh request code.
                        Intent loadIntent = Audio271809_PlaylistManager.createLoadIntent(this,
                                "Audio271809_playlist.json");
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.obviZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obviZo.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            sendAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // Download without playback. The unbound path sends AUTOPLAY false, and
                        // the bound path uses downloadIfAbsent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.obviZo.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obviZo.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadIfAbsent(audioItem.url);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound service; without it the selection is still consumed.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.url);
                }
                break;
            // Groups 14 and 15 both start the track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                sendAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the chosen row is the current track of the
                // service's playlist; the service is also told not to autoplay.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resetting the current track also seeks the service to 0. For any other track
                    // only the cache service's stored progress is reset, which needs the cache
                    // service bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Deletes the cached copy directly when bound, otherwise through a DELETE
                        // intent to the cache service.
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.obviZo.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obviZo.extra.FROM_URI",
                                    audioItem.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from the shared activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // Its result code is ignored; permission is checked again, and the stored request is
        // retried only when both pending fields are set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1)
                    applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action icon when enabled and removed from the menu otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. Progress requested before the
        // menu existed is replayed here now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Sets up controls and list, restores dialog and title state, then either loads, builds or
     * waits for the playlist, and finally applies the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio271809_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            // setInflatedId(View.NO_ID) keeps the inflated root's own id. If inflation yields
            // nothing, the stub is hidden.
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View layout = musicControls.inflate();
            if (layout == null)
                musicControls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(
                    R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(Audio271809.this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(
                    R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio271809.this);
        }
        ImageButton prevButton = (ImageButton) findViewById(
                R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(Audio271809.this);
        }
        ImageButton nextButton = (ImageButton) findViewById(
                R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(Audio271809.this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(Audio271809.this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(Audio271809.this);
        }
        // The list is given a fixed size and a vertical linear layout before any adapter is
        // attached.
        playlistView =
                (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);
        boolean hasSavedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            // A parcelled item means a fetch was in progress when the activity was destroyed;
            // hasSavedTrackInfo then forces a zero max age below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasSavedTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied so the bar does not flash no_track before the service
            // connects.
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A launch extra can request autoplay of a track index; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // If the manager is not busy, expandable playlists are loaded from the saved file, with a
        // max age of 86400000 ms (one day), or 0 while a track-info dialog is showing or being
        // fetched. Otherwise the playlist is built directly from the resource arrays and shown at
        // once.
        if (!Audio271809_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio271809_track_types,
                    R.array.Audio271809_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo &&
                        !hasSavedTrackInfo)
                    maxAge = 86400000;
                else
                    maxAge = 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder expander =
                        new Playlist.PlaylistBuilder(this);
                expander.id = "Audio271809/playlist_13";
                expander = expander.addTracks(this,
                        R.array.Audio271809_track_files,
                        R.array.Audio271809_track_titles,
                        R.array.Audio271809_track_descriptions,
                        R.array.Audio271809_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a broadcast will deliver the playlist. Expandability is
            // computed only on a fresh start, because saved state already restored it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio271809_track_types,
                        R.array.Audio271809_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio271809_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys adjust music volume while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager =
                (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE
                );
        // Stores the display rotation when a default display is available.
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info; OK or cancel clears showingTrackInfo so saved state stops
            // restoring it.
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes dialog 3, so the
                // next showDialog(3) builds a new one. This happens only when a task was running.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. Each optional field shows its heading, divider
        // and text together, or hides all three when the value is null or empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = "";
                    // An empty title is replaced by track_has_no_title rather than hidden.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                View v0 = trackInfoView.findViewById(R.id.artist_heading);
                View v1 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (v0 != null)
                        v0.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v0 != null)
                        v0.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                v0 = trackInfoView.findViewById(R.id.album_heading);
                v1 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (v0 != null)
                        v0.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v0 != null)
                        v0.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                v0 = trackInfoView.findViewById(R.id.year_heading);
                v1 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (v0 != null)
                        v0.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v0 != null)
                        v0.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                v0 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v1 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (v0 != null)
                        v0.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v0 != null)
                        v0.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                v0 = trackInfoView.findViewById(R.id.description_heading);
                v1 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (v0 != null)
                        v0.setVisibility(View.VISIBLE);
                    if (v1 != null)
                        v1.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description's layout is not
                            // measured yet during preparation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v0 != null)
                        v0.setVisibility(View.GONE);
                    if (v1 != null)
                        v1.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch for pendingItem. Live streams, assets and other items each
            // use a different task, and each path returns after starting it.
            final AudioItem undisplayedItem = pendingItem;
            if (undisplayedItem != null) {
                if (undisplayedItem.streamType.isLive()) {
                    // A live stream is queried only when hasNewHtml reports a url different from
                    // lastErrorHtml; otherwise info is shown at once with TrackInfo2.empty().
                    if (hasNewHtml(undisplayedItem.url)) {
                        pendingItem = undisplayedItem;
                        Audio271809$16 listener = new Audio271809$16(this, undisplayedItem);
                        MetadataTask2 loader = new MetadataTask2(listener);
                        infoTask = loader;
                        loader.execute(new String[]{undisplayedItem.url});
                        return;
                    }
                    showTrackInfo(undisplayedItem, TrackInfo2.empty());
                    return;
                }
                pendingItem = undisplayedItem;
                Audio271809$17 listener = new Audio271809$17(this, undisplayedItem);
                if (undisplayedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String filename = undisplayedItem.url;
                        // Asset paths get the playlist folder as a prefix when one is set; for
                        // example folder "music" and url "a.mp3" open "music/a.mp3".
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                            filename = playlist.folder + "/" + undisplayedItem.url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio271809$18(this, undisplayedItem));
                        }
                    }
                    return;
                }
                MetadataTask metadataTask = new MetadataTask(listener);
                infoTask = metadataTask;
                metadataTask.execute(new String[]{undisplayedItem.url});
                return;
            }
            // Without a pending item, the dialog is removed and an error toast is shown from a
            // posted runnable, after preparation finishes.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(
                                Audio271809.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again into the same layout used in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch so its result never reaches a destroyed activity, and drops the
        // service reference and the blink timer.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // skip means handled here. Repeat items with no playlist, both shuffle items and unknown
        // ids fall through to the base class.
        boolean skip = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then starts an expansion, which shows
            // progress.
            saveListState();
            expandPlaylist();
            sendAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                skip = false;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                skip = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                skip = false;
        } else if (id == R.id.share) {
            String text = "";
            // A prepared service supplies the now-playing text, unless it is empty or no_track,
            // plus the url when the item allows sharing. Otherwise the local current item's text
            // is used; with neither, the app name is the fallback.
            if (audioService != null && audioService.isPrepared()) {
                String titleText = audioService.getNowPlayingText();
                if (titleText != null && titleText.length() > 0 &&
                        !titleText.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, titleText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.shouldShareUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.url;
                }
            } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (text.length() == 0)
                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
        } else if (id == R.id.shuffle_mode_off) {
            // The shuffle items are applied silently and still return the base class's result.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            skip = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            skip = false;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else {
            skip = false;
        }
        return skip || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the effective modes each time the menu is shown.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default selection; any mode other than ONE_TRACK or ALL_TRACKS keeps
                // it.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and current track on each pause, so restoreListPosition has a
        // value when the list is rebuilt.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone types 1, 2 and 4, using the stored track index. A denial or
        // an empty result array just drops the request.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Resets ads and refreshes an expandable playlist according to the manager's status: an
        // expanded list is expanded again, and a saved one is reloaded with a one-day max age.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio271809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being retained across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is stored only while a fetch is pending; onCreate uses its presence to choose a
        // zero max age.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the dialog fields from a stream lookup. Without a result, or one equal to
     * TrackInfo2.empty() by ==, only the title and description are set.
     */
    private void fillTrackInfo(AudioItem undisplayedItem, TrackInfo2 result) {
        String metaText;
        // The check uses reference equality with TrackInfo2.empty(), so only that exact object
        // counts as no result.
        if (result != null && result != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // With item title "Radio" and song title "Tune", the title becomes "Radio", two line
            // separators, then "Tune"; with an empty song title it is just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? undisplayedItem.title + newline + newline + result.getSongTitle()
                    : undisplayedItem.title;
            // The status line reads online when streamStatus is non-zero and offline when it is 0;
            // listener counts and bitrate follow on separate lines.
            metaText = getString(result.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners) + newline +
                    getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = undisplayedItem.title;
            metaText = "";
        }
        trackInfoShoutcast = metaText;
        // Stream lookups have no artist, album or year, so those fields are cleared and their rows
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = undisplayedItem.description;
    }

    /**
     * Callback from the fetch tasks. It clears the fetch state at once, then does all dialog work
     * on the handler's thread.
     */
    void showTrackInfo(
            final AudioItem undisplayedItem,
            final TrackInfo2 result
    ) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog before filling the fields and showing dialog 2,
                    // with its scroll reset to the top.
                    removeDialog(3);
                    fillTrackInfo(undisplayedItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(undisplayedItem.url);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from lastErrorHtml; a null url always gives false.
     */
    private boolean hasNewHtml(String uriString) {
        boolean found = false;
        if (uriString != null && !uriString.equals(lastErrorHtml))
            found = true;
        return found;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with a START action unless a bind exists or is pending. The action's
        // intent then runs onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.obviZo.audio.action.START",
                    null, this, AudioService.class
            );
            intent.putExtra(
                    "com.obviZo.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and onStop
        // will not unbind.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null, which stays true from onStop to
        // the next onStart.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.broadcast.STATE_CHANGED"
            );
            filter.addAction(
                    "com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            filter.addAction(
                    "com.obviZo.broadcast.POSITION_CHANGED"
            );
            filter.addAction(
                    "com.obviZo.broadcast.TRACK_CHANGED"
            );
            filter.addAction(
                    "com.obviZo.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.SetRingtoneService" +
                            ".RINGTONE_SET");
            filter.addAction(
                    "com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.Audio271809" +
                            ".PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            filter.addAction(
                    "com.obviZo.Audio271809" +
                            ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            filter.addAction(
                    "com.obviZo.Audio271809" +
                            ".PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            filter.addAction(
                    "com.obviZo.Audio271809" +
                            ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            filter.addAction(
                    "com.obviZo.Audio271809" +
                            ".PlaylistManager.broadcast.ERROR"
            );
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Brings the controls in line with whatever service state is already known.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio271809_PlaylistManager.isSaving(this))
                savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whether the connection arrived or is still pending, then resets both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped, so they are looked up again and updateProgressUi replaces
        // a stale title.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            String action = intent.getAction();
            // Ignores every broadcast while the service plays some other playlist, so this screen
            // only follows its own tracks.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra(
                        "com.obviZo.extra.STATE"
                );
                intent.getIntExtra(
                        "com.obviZo.extra.PLAYER_TYPE",
                        0
                );
                // valueOf throws if the state extra is missing or is not a constant name, so the
                // service must always send a valid one.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing already shows the pause button and resets position, so the
                        // controls react before playback begins.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stop clears a track title but keeps no_track, so the placeholder is not
                        // blanked.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts blinking the time, as onServiceConnected does for a
                        // service already paused.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, which may show per-track state.
                RecyclerView.Adapter adapter =
                        playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.obviZo.extra.SEEK_POSITION", 0
                    );
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra(
                        "com.obviZo.extra.NOW_PLAYING_TEXT"
                );
                // An empty now-playing text shows no_track. A text arriving while the service is
                // stopped blanks the title unless it already shows no_track.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            titleText = "";
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.obviZo.extra.ERROR_MESSAGE"
                );
                if (message != null) {
                    // Error messages replace the title; a missing message leaves it unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // readyToBegin is computed before playlist is replaced, so it compares the service
            // with the previous local playlist. It holds when the service is connected and has no
            // playlist or that same playlist.
            if ("com.obviZo.Audio271809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean readyToBegin = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    readyToBegin = false;
                }
                // The effective modes are read before the swap and written onto the loaded
                // playlist, so the stored preferences win over the file's values.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271809_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshPlaylistView lets the service keep its track; the
                    // loaded list is then saved again.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (readyToBegin) {
                        // A service that held no playlist or the old one adopts the new one at
                        // index 0, without autoplay settings being changed here.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateProgressUi();
                    // After the UI update, blinking resumes if the service is paused on this
                    // playlist.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if (("com.obviZo.Audio271809" +
                    ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // A missing or stale saved playlist triggers a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if (("com.obviZo.Audio271809" +
                    ".PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same handover as PLAYLIST_LOADED but without savePlaylist, because the expand
                // request asked for a save; progress is hidden afterwards.
                boolean readyToBegin = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    readyToBegin = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio271809_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (readyToBegin) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (("com.obviZo.Audio271809" +
                    ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if (("com.obviZo.Audio271809" +
                    ".PlaylistManager.broadcast.ERROR").equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.obviZo.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING acts, by
                    // hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obviZo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * -1 means derive the colours from the toolbar_theme attribute; any other value is used
     * directly as the active colour. The inactive colour is derived from the active one when the
     * theme exists and equals it otherwise.
     */
    private void applyToolbarTheme(int themeColor) {
        if (themeColor == -1) {
            int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
            }
        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;
        int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), activeColor);
        }

        // Play, pause, prev, next and the texts take the active colour; the shuffle and repeat
        // indicators start inactive until their update methods run.
        ImageView v = (ImageView) findViewById(R.id.play);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.pause);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeColor);

        v = (ImageView) findViewById(R.id.prev);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.next);
        if (v != null)
            v.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_shuffle);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null)
            v.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeColor);

    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int actionBarColor) {
        // An accent of -1 leaves the controls' background unchanged; the toolbar colour is applied
        // either way.
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries for every playlist item on a background thread. It reads the
     * activity's fields through the activity reference set before execute and returns whether
     * anything changed.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Audio271809 activity;

        @Override
        protected Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null &&
                    activity.cacheService != null) {
                // autoRemove decides whether a downloaded file with an existing copy is flagged by
                // setFlag; autoDownload allows queued items to start.
                boolean autoRemove = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row counts as the current one.
                    boolean matchesService =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchesService
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on each item, so cancelling from onStop stops it
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uriString = audioItem.url;
                        boolean match = audioItem.isSame(currentItem);
                        if (activity.cacheService.isDownloaded(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            // A pinned entry is unflagged unless auto-remove is on and its file
                            // still exists. An unpinned DOWNLOADED entry is flagged when both
                            // hold, and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(autoRemove && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(uriString, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (autoRemove && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setFlag(uriString, true);
                                else
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.NONE);
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote, non-live items are downloaded when allowed. An entry
                            // still marked PLAYING or STREAMING that is not the service's current
                            // item is set to STOPPED.
                            if (autoDownload &&
                                    cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isRemote() &&
                                        !audioItem.streamType.isLive()) {
                                    activity.cacheService.downloadIfAbsent(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!matchesService || !match)) {
                                activity.cacheService.setStatus(uriString,
                                        CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // The service's current item gets STREAMING or PLAYING while it plays, and
                        // PAUSED while it is paused; a stopped service leaves the state unchanged.
                        if (matchesService && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uriString,
                                        CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the pinning pass runs. Entries that are
                    // already consistent are skipped with continue, so only changes set updated.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uriString = audioItem.url;
                        if (activity.cacheService.isDownloaded(uriString)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uriString);
                            if (cacheItem.pinned) {
                                if (autoRemove && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setFlag(uriString, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (autoRemove && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setFlag(uriString, true);
                                else
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.NONE);
                            }
                            updated = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // Redraws the rows only when the sync changed something and was not cancelled.
            if (!isCancelled() && updated && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout.
        setContentView(R.layout.audio_main);
    }
}
