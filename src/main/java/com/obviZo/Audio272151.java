/*
 * Runs an audio player screen: a RecyclerView shows one playlist while bound AudioService and
 * AudioCacheService instances handle playback and downloads, and their state arrives as local
 * broadcasts. onCreate builds the playlist from resource arrays or asks
 * Audio272151_PlaylistManager to load or expand it. PlaylistManagerReceiver adopts the result,
 * reconciles it with the service's copy in syncServicePlaylist and refreshes the list. Shuffle and
 * repeat modes are kept in shared preferences and pushed to both playlists. onStart binds services
 * and registers receivers; onStop saves the playlist and undoes both, so the two stay paired.
 */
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
import android.media.RingtoneManager;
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
 * Audio player screen with a playlist.
 */
public class Audio272151
    extends AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    private static boolean firstRun = true;
    /**
     * Static, so every instance shares it; isParentReachable delegates to it with the "material"
     * key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Playlist shown in the list. It is null until onCreate builds it or the manager broadcasts a
     * result. When onServiceConnected finds the service holding the same playlist, this field is
     * pointed at the service's object, so both sides then share one instance.
     */
    private Playlist playlist;

    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAccentColor. It is later passed
     * to AppUtils.getAppName when a share message falls back to the app name.
     */
    int activityId = -1;

    /**
     * The three receiver fields are non-null only between registration in onStart and
     * unregistration in onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Background pass that reconciles cache flags with the playlist. It is started when the cache
     * service connects, and onStop cancels it and drops it.
     */
    private Audio272151.CacheSyncTask cacheSyncTask;

    /**
     * Last background colour other than -1 passed to onToolbarSwatchReady; it is painted onto the
     * music controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Broadcast manager is used to receive broadcast intents from the
     * {@link AudioService}.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The progress bar.
     */
    private SeekBar seekBar;

    /**
     * Text view that shows current track time.
     */
    private TextView currentTimeView;

    /**
     * Text view that displays total time.
     */
    private TextView totalTimeView;

    /**
     * Link to the menu item with which we show the "refreshing playlist"
     * progress spinner.
     */
    private MenuItem refreshItem;

    /**
     * Shows the title of the current track or a status message.
     */
    private TextView titleView;

    /**
     * Looked up lazily. When both buttons exist, updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * bindingPending is set before bindService so that a second onStart cannot bind again while
     * the connection is outstanding. onStop unbinds when either flag is set, because a bind that
     * has not connected yet still has to be released.
     */
    private boolean bindingPending = false;
    private boolean serviceBound = false;

    /**
     * Last text given to setTrackTitle. Comparing it with R.string.no_track decides whether
     * incoming titles may overwrite the display, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; most helpers check it
     * for null before use.
     */
    private AudioService audioService;
    private AdViewHolder cachePlayer;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; track-info
     * dialog work is funnelled through it.
     */
    private final Handler handler = new Handler();

    /**
     * These flags gate the context-menu entries for ringtone, notification sound, alarm sound and
     * share, and onContextItemSelected checks them again before acting. shareActionEnabled decides
     * whether the options-menu share item is shown or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Remember the ringtone type (1 ringtone, 2 notification, 3 alarm) and the list position while
     * a permission dialog, a system permission prompt or the write-settings screen is open. -1
     * means nothing is pending, and the finishing paths reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Lowercasing "Audio" and appending the suffix always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the localized label used in failure toasts; for example,
     * TYPE_ALARM gives R.string.alarm_sound. Any other value throws IllegalArgumentException, so
     * callers pass only the three constants.
     */
    private String getTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return result;
    }

    /**
     * Set the text of the current time view.
     *
     * @param time A String containing the current time to display.
     */
    private void setCurrentTime(String time) {
        // The view is found once and cached. The second null check covers layouts that lack the
        // view, in which case the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Set the text of the total time view.
     *
     * @param time A String containing the total time to display.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Set the text of the title view.
     *
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // Stored before the view lookup, so statusText tracks the requested title even when no
        // title view exists.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Expand the playlist. If the playlist has already been expanded,
     * it will be expanded again.
     */
    private void expandPlaylist() {
        // Explicit intent to the playlist manager service with the EXPAND action. The outcome
        // comes back later as a PLAYLIST_EXPANDED or ERROR broadcast handled by
        // PlaylistManagerReceiver.
        Intent intent = new Intent(
                "com.obviZo.Audio272151.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272151_PlaylistManager.class
        );

        // A descriptor carrying only id, source, owner and the current shuffle and repeat modes
        // becomes the manager's current playlist before the service starts. onCreate builds its
        // resource playlist with the same id string.
        Playlist.PlaylistBuilder playlistBuilder =  new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio272151/playlist_34";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Audio272151_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // The extras carry the resource ids of the files, titles, descriptions and track-type
        // arrays. They also carry the JSON file name that loadPlaylist and savePlaylist use, and
        // ask the manager to save after expanding.
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272151_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272151_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272151_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272151_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272151_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING arrives, or in onStop.
        startRefreshSpinner();
    }

    /**
     * Refresh the list.
     */
    private void refreshList() {
        // Before onCreate has found the RecyclerView there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter playlistAdapter;

        // The first call creates the adapter, passing this activity three times because it
        // implements both adapter callback interfaces. Later calls keep the adapter and only swap
        // its playlist.
        if (recyclerView.getAdapter() == null) {
            playlistAdapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio272151
            );

            recyclerView.setAdapter(playlistAdapter);
        } else {
            playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll position is restored on every refresh from the index that saveScrollPosition
        // wrote.
        restoreScrollPosition();

        // Auto-play waits until both the playlist and the service exist. A requested track starts
        // only if the service is stopped, or paused on another playlist, so a paused track of this
        // playlist is not restarted. The request is consumed either way, so it fires at most once.
        // Example: AutoPlayTrack 2 while the service is paused on this playlist leaves playback
        // alone and sets autoPlayTrack to -1.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }

                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This named file holds REPEAT_MODE and PLAYLIST_MODE. The
     * scroll position goes through getPreferences instead, a separate file for this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences result =
                getSharedPreferences("com.obviZo.AudioActivity", 0);

        return result;
    }

//region RepeatMode

    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins. The playlist, service and OFF fallbacks are reached only
        // when loadRepeatPref returns null, which happens only if getPrefs yields null, because a
        // missing key already reads as OFF.
        Playlist.RepeatMode result = loadRepeatPref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * A missing key reads as OFF. Enum.valueOf throws IllegalArgumentException if the stored
     * string is not an exact constant name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()
            );
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return result;
    }

    /**
     * OFF and any unlisted value use the plain repeat icon in secondaryColor. ONE_TRACK uses the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor, so the shape tells
     * single from all and the colour tells on from off. Nothing is drawn when the indicator view
     * is absent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(
                        ThemeUtils.getColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, then persists
     * it with commit, which writes synchronously so the next getRepeatMode reads it back. Menu
     * selections pass null and show no toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

//endregion RepeatMode

//region ShuffleMode

    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode: the stored preference comes first, with SEQUENTIAL
        // as the default for a missing key.
        Playlist.ShuffleMode result = loadShufflePref();

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Shuffle mode is stored under the PLAYLIST_MODE key; valueOf throws on a name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()
            );
            result = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        return result;
    }

    /**
     * SHUFFLE only recolours the current drawable to primaryColor. SEQUENTIAL and other values
     * reset the shuffle icon and use secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        switch (mode) {
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Switching to SHUFFLE reorders the local playlist at once. Switching back only changes the
     * mode field; no reordering happens here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service playlist gets the same mode. When shuffling, it is reordered only if
        // hasSameOrder reports an order different from the local playlist, and always when there
        // is no local playlist.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needToShuffle = true;
                if (playlist != null) {
                    needToShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (needToShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * Reads both modes through the lookups that consult preferences first, so the indicators
     * follow whatever was last stored.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

//endregion ShuffleMode

//region Scroll position

    private void restoreScrollPosition() {
        // Defaults to position 0, the top of the list, when nothing was saved.
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible,
        // for example with an empty list; that case is saved as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                // The playback state name and current index are stored alongside the scroll index;
                // commit writes them synchronously.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

//endregion Scroll position

//region Service connection

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the app's ServiceBinder, whose service reference yields the
            // AudioService instance.
            audioService = (AudioService)((ServiceBinder) service).service.get();

            serviceBound = true;
            updateProgressUi();
            isLoggingEnabled();

            // When the service is paused on this playlist, the current-time view starts blinking
            // immediately.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciles the playlists. If the service holds a non-empty playlist with the same
            // identity, that object replaces the local one, so both share state and the adapter
            // shows it. If the service holds none or an empty one, it receives the local playlist.
            // A different non-empty service playlist is left untouched. canBindCacheService
            // returns false, so setAutoPlay is given false.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(canBindCacheService());
                        canBindCacheService();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(canBindCacheService());
                }

                canBindCacheService();

                // Unlike refreshList, auto-play here starts without checking whether the service
                // is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators are refreshed last because getRepeatMode and getShuffleMode can fall back
            // to the service values.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

//endregion Service connection

    /**
     * Updates the seek bar, total time, and current time
     */
    private void updateProgressUi() {
        // The seek bar is looked up again on every call because onStop sets the field to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Only a service holding this playlist drives the controls; otherwise everything resets to
        // the idle "no track" state.
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            // Before the player is prepared, only the bar is zeroed and the time labels are left
            // as they are.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none is shown yet or it still
                // reads "no track", so an error or status message already on screen is kept.
                if (titleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                int seekPosition = audioService.getCurrentPosition();
                // A value of -1 from the service, for position here and for duration below, is
                // shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-per-second tick; progressRunnable reschedules itself while
                // playback continues.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(
                                SeekBar seekBar,
                                int progress,
                                boolean fromUser) {
                            // setProgress calls made by the tick also reach this callback; the
                            // guard keeps them from turning into seeks.
                            if (!fromUser) {
                                return;
                            }

                            if (audioService != null) {
                                // The time label follows the drag even when the service holds
                                // another playlist, but a seek is sent only for this playlist's
                                // playback.
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(formatTime(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            // Button state follows isPlaying, further filtered inside the helper by
            // isPlayingThisPlaylist.
            updatePlayPauseButtons(audioService.isPlaying());

        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            this.setTrackTitle(getString(R.string.no_track));

            // The idle state also stops the paused blink and redraws the rows.
            stopTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ticks every 1000 ms while the service is playing. The chain ends when playback stops, when
     * the service reference is null, or after onStop clears seekBar, since the reschedule sits
     * inside the seekBar check.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                // With -1 the progress is set to -1, which ProgressBar clamps to its minimum, and
                // the label shows 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }

            isLoggingEnabled();
        }
    };

    /**
     * Looks up the seek bar again if onStop cleared it, then zeros the bar and the label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean shouldRefreshProgress() {
        return true;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean acceptsNowPlayingText() {
        return true;
    }

    /**
     * Always false, so every setAutoPlay(canBindCacheService()) call in this class passes false.
     */
    private static boolean canBindCacheService() {
        return false;
    }

    /**
     * The pause button shows only when playback has started and the service holds this playlist.
     * In every other case the play button shows, so the two are never visible together.
     */
    private void updatePlayPauseButtons(boolean playStarted) {
        boolean playing = playStarted &&
                isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True whenever the service holds a playlist with the same identity, whatever its playback
     * state; a paused or stopped service still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds a share line. For example, title "Song", artist "A", no album and year "1999" give
     * "Song (A, 1999)"; a media URL is appended after a space. An untitled item uses its URL
     * alone, and a non-empty result is wrapped in R.string.listening_to.
     */
    private String describeTrack(AudioItem item) {
        String result = "";

        if (item != null) {
            String itemTitle = item.title;
            // A titled item gets its title, then a parenthesised list of whichever of artist,
            // album and year are present, joined by ", ". Example: album "B" and year "2001"
            // without an artist give "Song (B, 2001)"; none of the three gives just "Song".
            if (itemTitle != null && itemTitle.length() > 0) {
                result = itemTitle;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";

                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            result += album;
                            if (hasYear) {
                                result += ", " + year;
                            }
                        } else if (hasYear) {
                            result += year;
                        }
                    }

                    result += ")";
                }

                // For titled items the URL is appended only when shouldShareUrl is true; an
                // untitled item falls back to its URL without that check.
                if (item.shouldShareUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.url;
                }
            } else {
                String mediaFile = item.url;
                if (mediaFile != null && mediaFile.length() > 0) {
                    result = item.url;
                }
            }
        }

        // An empty result stays empty, so callers can substitute their own default message.
        result = result.length() == 0 ? "" : getString(R.string.listening_to, result);

        return result;
    }

    /**
     * The local cursor moves even if playback cannot start. The item must exist in the adapter and
     * the service must be known; otherwise the method stops after moving the cursor.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(position);
        }

        if (item == null) {
            return;
        } else if (audioService == null) {
            return;
        }

        // The service is given this playlist and told not to auto-play. The play action with the
        // chosen index is then delivered through startService.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
        );

        intent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping the cached title view forces setTrackTitle to look it up again.
        titleView = null;
        // If the service is not bound yet, the same play intent is used to bind and
        // onServiceConnected refreshes the UI later; otherwise the UI refreshes now.
        if (!serviceBound) {
            bindingPending = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgressUi();
        }
    }

    // Toggles the current time view while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each BlinkTimer tick toggles the current-time view. titleVisible starts false, so
            // the first tick hides the view and the second shows it again.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                titleVisible = !titleVisible;
            }
        }
    });

    private void startTitleBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopTitleBlink() {
        // Does nothing until the time view has been looked up. When it runs, the view is left
        // visible whatever phase the blink was in.
        if (blinkHelper == null || currentTimeView == null) {
            return;
        }

        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

//region Ringtone/Notification/Alarm

    /**
     * Handle a request to permission to set a ringtone, notification
     * sound, or alarm sound for the specified item.
     * @param type The type of request: 1 (ringtone), 2 (notification)
     *             or 3 (alarm)
     * @param position The position of the item in the list.
     */
    private void handleRingtoneRequest(int type, int position) {
        // The pending type and position are stored first because every path below may finish
        // later, in a dialog or permission callback.
        pendingRequestCode = type;
        pendingItemIndex = position;

        int permissionCheck = ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage permission, a rationale dialog appears when the system asks for one. Its
        // OK button requests the permission with the ringtone type as request code, which
        // onRequestPermissionsResult switches on.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int itemId) {
                                switch (itemId) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio272151.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        onClickListener,
                        onCancelListener
                );
            } else {
                // onRequestPermissionsResult() gets the result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With permission already granted, the type is mapped to its RingtoneManager constant
            // and applied at once; types other than 1 to 3 do nothing. Pending state is cleared
            // afterwards.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; back
     * presses and outside touches reach the cancel listener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23), writing system settings needs an explicit user grant, checked
        // with Settings.System.canWrite. Earlier versions grant it at install, hence true.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. A PHONE_TYPE_NONE device, such as a
     * Wi-Fi-only tablet, gives false, which hides and blocks the ringtone option.
     */
    private boolean hasCellularPhone() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * Explains the need, then on OK opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks for 50, rechecks the grant and resumes through
     * handleRingtoneRequest with the stored pending values.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingItemIndex = position;

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int itemId) {
                        switch (itemId) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.obviZo"));
                                Audio272151.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onClickListener,
                onCancelListener
        );
    }

    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in this order, and each failure ends with a long toast: storage mounted,
        // playlist present, index valid, item not a live stream, and for ringtones a device with a
        // phone. The item, playlist folder and type then go to SetRingtoneService, whose
        // RINGTONE_SET and ERROR actions are the ones SetRingtoneReceiver is registered for.
        if (!isExternalStorageMounted()) {
            String statusMessage = getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(ringtoneType)
            );
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.streamType.isLive()) {
            String statusMessage = getString(
                    R.string.unable_to_set_live_stream,
                    getTypeName(ringtoneType)
            );
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(
                    this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED, meaning read-write storage, passes; a read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY and fails.
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Call back for results from requestPermission.
     *
     * @param requestCode The code passed in requestPermission
     * @param permissions The requested permissions as a string.
     * @param grantResults The grant results: zero or more of the following values:
     *                     0: PackageManager.PERMISSION_GRANTED
     *                     -1: PackageManager.PERMISSION_DENIED
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types used by handleRingtoneRequest, and the
        // position comes from pendingItemIndex stored before the prompt. Pending state is cleared
        // after every result, including codes passed on to the superclass.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

//endregion Ringtone/Notification/Alarm

//region Track Information

    private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastInfo;

        // TrackInfo2.empty() is compared by reference, so only that exact instance counts as no
        // metadata. With metadata, the title becomes the item title, an empty line and the song
        // title; for example, "Radio" and "Song" give "Radio", a blank line, then "Song".
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream block lists status (online when streamStatus is non-zero), current and
            // unique listeners, peak listeners, maximum listeners and bitrate, one per line.
            shoutcastInfo = getString(trackInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + eol
                    + getString(R.string.metadata_current_listeners,
                            trackInfo.currentListeners, trackInfo.uniqueListeners) + eol
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + eol
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + eol
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared here, so the info dialog hides those sections; the
        // description is taken from the item in both branches.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Clearing the task and pending item first means a later cancel or instance save no longer
        // treats a fetch as running.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // Dialog calls are posted so they run on the handler's thread whichever thread calls
            // this method. The progress dialog (id 3) is removed, the content filled and the
            // scroll reset. Then dialog 2 is shown, which runs onCreateDialog the first time and
            // onPrepareDialog every time.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Content of the track-info dialog. onPrepareDialog reads it, and onSaveInstanceState saves it
     * so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Restored from the "LastBad7Html" key; hasNewHtml compares track URLs against it. Being
     * volatile, a write from one thread is seen by readers on another.
     */
    volatile String lastBadHtml;
    /**
     * Item whose information is being fetched. showTrackInfo, the progress dialog's cancel and
     * onDestroy clear it, and its presence in saved state makes onCreate treat track info as being
     * restored.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;

    /**
     * True from just before dialog 2 is shown until its OK button or cancel clears it; it is saved
     * across recreation.
     */
    boolean showingTrackInfo;

    private boolean hasNewHtml(String html) {
        // True for any non-null string that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null URL counts as new.
        boolean result = false;

        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

//endregion Track Information

//region Theme

    private void applyThemeColors(int color) {
        // -1 means no colour was supplied. primaryColor then comes from the toolbar theme's
        // primary text colour, or keeps its current value when no toolbar theme is set.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor is derived from primaryColor through the toolbar theme when one exists,
        // and otherwise equals it.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor
            );
        }

        // Transport buttons, the title and the time labels use primaryColor. The shuffle and
        // repeat indicators start in secondaryColor and are recoloured by mode whenever
        // updateModeIndicators runs.
        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Starting colour, replaced by applyThemeColors; both colour fields start equal.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

//endregion Theme

//region Toast

    private Toast toast = null;

    /**
     * Null or empty messages are ignored. A single Toast instance is reused and only its text
     * replaced, so repeated mode toggles update one toast.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

//endregion Toast

//region Sync cache / selections etc

    private void startRefreshSpinner() {
        // When the refresh menu item exists, its action view is expanded now. Otherwise
        // progressActive records the request so onCreateOptionsMenu can start the spinner once the
        // menu exists; the flag is also saved across recreation.
        boolean progress;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progress = false;
        } else {
            progress = true;
        }

        progressActive = progress;
    }

    private void stopRefreshSpinner() {
        // Collapses the action view when the item exists and always clears the deferred request.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressActive = false;
    }

    /**
     * cacheBindingPending plays the same role for the cache connection that bindingPending plays
     * for the audio one.
     */
    private boolean cacheBound;
    private boolean cacheBindingPending;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service must be stored before CacheSyncTask starts, because the task reads
            // activity.cacheService on its worker thread. setCurrentFile and mergeAndDelete are
            // called with the two cache file names before the sync.
            cacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272151_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272151.this;
            cacheSyncTask.execute();
            canBindCacheService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachePlayer = null;
            canBindCacheService();
        }
    };

    private boolean cachedFileExists(String fileName) {
        // Requires a bound cache service and a non-empty name; the path comes from the service,
        // and existence is checked on disk.
        return cacheService != null &&
                fileName != null &&
                fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands the freshly loaded playlist to the {@link AudioService},
     * keeping the current track position when the service plays the
     * same tracks.
     */
    private void syncServicePlaylist(Playlist filesPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds no playlist,
        // the new one is handed over directly.
        if (audioService == null || filesPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.getLock();
            // Index reconciliation is skipped when the service already holds this very object. A
            // service playlist with a different identity makes the method return without touching
            // the service.
            if (servicePlaylist != playlist) {
                if (!servicePlaylist.isSamePlaylist(filesPlaylist)) {
                    return;
                }

                // Keeps the service's current index when its item still matches what the service
                // is playing. Otherwise the playing item is looked up in the new playlist, first
                // as an item and then by URL, giving -1 when absent. Example: the service's index
                // 4 points at another item and the playing item sits at index 2 of the new list,
                // so index 2 is used.
                int currentTrackIndex = servicePlaylist.getCurrentIndex();
                if (currentTrackIndex == -1 ||
                        !AudioItem.areSame(
                                servicePlaylist.getItem(currentTrackIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentTrackIndex = filesPlaylist.indexOf(currentItem);
                        if (currentTrackIndex == -1) {
                            currentTrackIndex = filesPlaylist.indexOf(currentItem.url);
                        }
                    } else {
                        currentTrackIndex = -1;
                    }
                }

                // An index outside the new playlist, including -1, leaves its cursor unchanged.
                if (filesPlaylist.isValidIndex(currentTrackIndex)) {
                    filesPlaylist.setCurrentIndex(currentTrackIndex);
                }
            }

            // Whenever the service had a playlist, the new one copies the service's playback
            // state.
            filesPlaylist.playbackState = audioService.getState();
        }

        // Unless an early return fired, the service ends up with the new playlist and trackIndex
        // 0.
        audioService.setPlaylist(filesPlaylist);
        audioService.trackIndex = 0;
    }

//endregion Sync cache / selections etc

//region PlaylistManagerReceiver class

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's broadcasts; PLAYLIST_SAVED matches no branch and changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced, so it compares the service's playlist
                // with the previous local one. It is true when the service has none or holds the
                // same playlist.
                boolean reloadNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before adoption and written onto the loaded playlist,
                // so the stored preferences override whatever modes it carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filesPlaylist = Audio272151_PlaylistManager.getCurrentPlaylist();

                if (filesPlaylist != null) {
                    playlist = filesPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled before the list refresh, so refreshList's
                    // auto-play check sees the service's updated playlist.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager after each load.
                    savePlaylist();

                    // When reloadNeeded holds, the service is given the adopted object again and
                    // its trackIndex is reset to 0.
                    if (reloadNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    shouldRefreshProgress();
                    updateProgressUi();
                    isLoggingEnabled();

                    // If the service is paused on this playlist after loading, the time view
                    // starts blinking.
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }

                    canBindCacheService();
                }
            } else if ("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager reported no stored playlist, so the playlist is built by expansion
                // instead, which also starts the spinner.
                expandPlaylist();
            } else if ("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving or the progress refresh; the spinner
                // stops whether or not a playlist came back.
                boolean reloadNeeded = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist filesPlaylist = Audio272151_PlaylistManager.getCurrentPlaylist();

                if (filesPlaylist != null) {
                    playlist = filesPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (reloadNeeded) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    canBindCacheService();
                }

                stopRefreshSpinner();
            } else if (!"com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.obviZo.Audio272151.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Status names go through PlaylistStatus.valueOf, which throws on an unknown name;
                // only ERROR_EXPANDING stops the spinner.
                String statusValue = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

//endregion PlaylistManagerReceiver class

//region Save and load the playlist

    /**
     * Starts a save playlist operation in the PlaylistManager.
     */
    private void savePlaylist() {
        // The current playlist, possibly null, is registered with the manager just before the SAVE
        // action starts. onStop skips this while the manager is already saving.
        Intent intent = new Intent(
                "com.obviZo.Audio272151.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272151_PlaylistManager.class
        );

        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272151_playlist.json");
        Audio272151_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts a load playlist operation in the PlaylistManager.
     *
     * @param expirationTime The maximum age of the saved playlist, in
     *                       milliseconds.
     */
    private void loadPlaylist(long expirationTime) {
        // Callers pass 86,400,000 ms (24 hours) normally, and 0 from onCreate when track info is
        // shown or being restored.
        Intent intent = new Intent(
                "com.obviZo.Audio272151.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272151_PlaylistManager.class
        );

        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272151_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
        startService(intent);
    }

//endregion Save and load the playlist

//region Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so playback of
            // another playlist never changes this screen.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Preparing shows the service's title and the pause button with zeroed progress.
                // Stopped resets progress and clears the title unless it already reads "no track".
                // Playing runs the full progress refresh, which starts the tick. Paused shows the
                // play button and starts blinking.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshProgress();
                        updateProgressUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing; without a seek bar nothing
                    // is shown.
                    int seekPosition = intent.getIntExtra(
                            "com.obviZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(formatTime(seekPosition));
                    return;
                }
                isLoggingEnabled();
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                acceptsNowPlayingText();
                String nowPlayingText =
                        intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");

                // Empty text shows "no track". While the service is stopped, non-empty text is
                // replaced by "" unless the title already reads "no track"; for example, "Song"
                // arriving while stopped and "Artist" is shown clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.obviZo.broadcast.TRACK_CHANGED".equals(action)
                    && "com.obviZo.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obviZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            canBindCacheService();
        }
    }

//endregion Receivers

//region Overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here because onStart registers all receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272151_activity_title);

        // The control bar is inflated from a ViewStub. setInflatedId(-1), which is View.NO_ID,
        // lets the inflated root keep its own id instead of taking one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View controlView = stub.inflate();
            if (controlView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // All six control buttons share this activity as click listener, and onClick dispatches on
        // the view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        // setHasFixedSize tells RecyclerView that its own size does not change with the adapter
        // contents.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityId == -1) {
            activityId = AppUtils.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track-info state, the status title and the menu flags written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending fetch counts as restoring track info even when the dialog was not showing
            // yet.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // autoPlayTrack stays -1 unless the launching intent names a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable playlist is loaded from the saved
        // file: max age 24 hours normally, 0 when track info is involved. A fixed playlist is
        // built synchronously from the four resource arrays with the stored modes and shown at
        // once.
        if (!Audio272151_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272151_track_types, R.array.Audio272151_track_files);
            if (playlistExpandable) {
                long expirationTime;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    expirationTime = 86400000L;
                } else {
                    expirationTime = 0L;
                }
                needsRefresh = true;
                loadPlaylist(expirationTime);
            } else {
                Playlist.PlaylistBuilder playlistBuilder =  new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio272151/playlist_34";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio272151_track_files,
                        R.array.Audio272151_track_titles,
                        R.array.Audio272151_track_descriptions,
                        R.array.Audio272151_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still loading, the request in flight is left alone. Flags are
            // recomputed only when there is no saved state, and the spinner resumes if expansion
            // is running; the result arrives through the receiver registered in onStart.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio272151_track_types,
                        R.array.Audio272151_track_files
                );
            }

            if (Audio272151_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme-based colours apply until onToolbarSwatchReady supplies a foreground colour.
        applyThemeColors(-1);
    }

    /**
     * autoPlayTrack holds a track index to start once the playlist and the service are ready, or
     * -1 for none; pendingAutoPlay asks for track 0. refreshList and onServiceConnected consume
     * both.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Blink phase for the current-time view; see blinkHelper.
     */
    private boolean titleVisible = false;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272151_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The service is bound with a START intent. BIND_AUTO_CREATE creates it if needed, and
        // onServiceConnected completes the setup.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;

            Intent intent = new Intent(
                    "com.obviZo.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );

            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start until it reports connected.
        if (!cacheBound) {
            cacheBindingPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start audioService is still null, so this shows the idle state until
        // onServiceConnected refreshes it.
        updateProgressUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving.
        if (playlistExpandable && !Audio272151_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel(true) may interrupt the worker; the sync loop also checks isCancelled before each
        // track.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindingPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next start look them up again. It also ends the
        // progress tick, which reschedules only while seekBar is set.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any metadata fetch, clears the service reference and stops the blink timer
        // before the superclass teardown.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (blinkHelper != null) blinkHelper.stop();
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A bg of -1 means no colour. fg is passed on as it is, and -1 makes applyThemeColors fall
        // back to the theme.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(fg);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on return. Status EXPANDED triggers a new
        // expansion, SAVED a load with a 24-hour maximum age, and any other status does nothing;
        // AdManager.reset runs first.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio272151_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance is true between a retention for a configuration change and the next
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

//endregion Overrides

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Scroll position and playback cursor are saved on every pause, for restoreScrollPosition
        // to read back.
        saveScrollPosition();
        retainingInstance = false;
    }

//region Fields

    private boolean playlistExpandable;

    private boolean retainingInstance;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Whether the refresh menu item is kept; onCreate sets it only for expandable playlists.
     */
    private boolean needsRefresh;

    /**
     * A spinner start requested before the menu existed; see startRefreshSpinner.
     */
    private boolean progressActive;

    //endregion Fields

//region OnClickListener overrides

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or at 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this playlist. Otherwise only the
            // local cursor moves and the rows are redrawn; without a playlist a toast is shown.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF, with a toast at each step.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    break;
            }
        }
    }

//endregion OnClickListener overrides

//region PlaylistAdapter.ItemClickListener implementation

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

//endregion PlaylistAdapter.ItemClickListener implementation

//region Options menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareActionEnabled) {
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

        // The refresh item exists only when needsRefresh is set. A spinner request recorded while
        // the menu was missing is started now that the item is known.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current mode; any repeat mode other than ONE_TRACK
        // and ALL_TRACKS checks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // goto_current_track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position before re-expanding, so refreshList can
                // restore it when the new playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries are handled only with a playlist; without one they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // With a prepared service, the share text is the listening_to text for the
                // now-playing title (unless empty or "no track"), then the item URL when
                // shouldShareUrl allows. Example: title "Song" with the URL shared gives that
                // text, a space and the URL. Otherwise the local current item is described, and an
                // empty result falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                String shareMessage = shareText.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, activityId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries report unhandled, so the superclass also sees the selection after
            // the mode has changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

//endregion Options menu

//region Context menu

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields every time it is shown, and only while
        // showingTrackInfo is set and the view exists.
        switch (id) {
            case 2: {
                // Track information dialog
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title;
                    if (trackInfoTitle != null &&
                            trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }

                // Artist, album, year, stream info and description each show their heading,
                // divider and text only when the text is non-empty, and hide all three otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; before layout the ScrollView has no content height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // Getting track information dialog
                final AudioItem theItem = pendingItem;
                // Dialog 3 starts the fetch for pendingItem. Without one, the dialog is removed
                // through a posted runnable rather than from inside onPrepareDialog.
                if (theItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // For live streams, metadata is fetched only when hasNewHtml accepts the URL;
                // otherwise the info dialog opens at once with empty metadata.
                if (theItem.streamType.isLive()) {
                    if (hasNewHtml(theItem.url)) {
                        this.pendingItem = theItem;
                        MetadataTask2 metadataTask = new MetadataTask2(new Audio272151$16(this, theItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {theItem.url});
                    } else {
                        showTrackInfo(theItem, TrackInfo2.empty());
                    }
                    break;
                }

                this.pendingItem = theItem;

                Audio272151$17 listener = new Audio272151$17(this, theItem);

                // Asset items open a file descriptor from the APK assets, prefixed by the playlist
                // folder when it is non-empty; for example, folder "audio" and URL "a.mp3" give
                // "audio/a.mp3". An IOException clears the fetch state and posts a runnable for
                // the item.
                if (theItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = theItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !("".equals(folder)) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Audio272151$18(this, theItem));
                        }
                    }
                    break;
                }

                // Remaining items are read by MetadataTask from their URL, with the same listener
                // as the asset path.
                MetadataTask streamTask = new MetadataTask(listener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] {theItem.url});
                break;
            }
            default:
                break;
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Group ids encode the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info) and
        // the item id encodes the track index, so onContextItemSelected can recover both.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(6, trackIndex, 0,
                    R.string.audio_context_menu_track_info);
            PlaylistAdapter.addTrackItems(menu, item, trackIndex);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires a phone, matching setAsRingtone's own check.
        if (ringtoneMenuEnabled && hasCellularPhone()) {
            menu.add(1, trackIndex, 0,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, trackIndex, 0,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, trackIndex, 0,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, trackIndex, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // Item id -1 carries no track index and is left to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Info stores the item and shows dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // Track information
            if (playlist != null) {
                AudioItem theItem = playlist.getItem(index);
                if (theItem != null) {
                    pendingItem = theItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            // Ringtone actions first make sure system settings may be written, then pass through
            // the storage-permission flow in handleRingtoneRequest.
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    handleRingtoneRequest(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    handleRingtoneRequest(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    handleRingtoneRequest(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            // Share describes the chosen track, falling back to the app name when describeTrack
            // returns an empty string.
            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }

                Intent intent = null;
                if (playlist != null) {
                    AudioItem theItem = playlist.getItem(index);
                    if (theItem != null) {
                        String shareMessage = describeTrack(theItem);
                        if (shareMessage.length() == 0) {
                            shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, activityId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Only remote items that are not live can be downloaded for playback.
            case 11: {
                if (playlist == null) {
                    break;
                }

                AudioItem theItem = playlist.getItem(index);
                if (theItem == null || !theItem.isRemote() || theItem.streamType.isLive()) {
                    break;
                }

                // Android treats PendingIntents that differ only in extras as the same one when
                // their request codes match. Each PendingIntent here therefore takes its own code
                // from RequestCodes.next() so that its extras are kept.
                int actionCode = RequestCodes.next();

                Playlist currentPlaylist = playlist;
                String title = theItem.title;

                // The play intent carries the track index, player type, playlist id, manager
                // prefix, an optional title and a PendingIntent that reloads the saved playlist
                // file. The resulting PendingIntent goes to the cache service's download, or to a
                // DOWNLOAD intent with AUTOPLAY set when that service is not bound.
                Intent playThisIntent = new Intent(
                        "com.obviZo.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                );

                playThisIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                playThisIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playThisIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playThisIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272151_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playThisIntent.putExtra("com.obviZo.extra.TITLE", title);
                }
                Intent loadIntent = Audio272151_PlaylistManager.createLoadIntent(this, "Audio272151_playlist.json");
                playThisIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, actionCode, playThisIntent, 0);
                if (playPendingIntent != null) {
                    if (cacheService != null) {
                        cacheService.download(theItem.url, false, true, playPendingIntent);
                    } else {
                        Intent intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                        intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                        intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Downloads without playing: the bound service is called directly, otherwise a
            // DOWNLOAD intent with AUTOPLAY false is started.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem theItem = playlist.getItem(index);
                if (theItem == null || !theItem.isRemote() || theItem.streamType.isLive()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.downloadIfAbsent(theItem.url);
                } else {
                    Intent intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                    intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }
            // Cancelling a download needs the bound cache service.
            case 13: {
                if (playlist == null) {
                    break;
                }

                if (cacheService == null) {
                    break;
                }

                AudioItem theItem = playlist.getItem(index);
                if (theItem == null) {
                    break;
                }

                cacheService.cancelDownload(theItem.url);
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause here, and stop in the next group, apply only when the row is the current track
            // of the playlist the service holds; other rows are ignored.
            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                } else {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (!isCurrentTrack) {
                        break;
                    }
                }

                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
                break;
            }
            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                } else {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (!isCurrentTrack) {
                        break;
                    }
                }

                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );

                startService(intent);
                break;
            }
            // Restarting the current track seeks to 0 and resets its stored progress. For other
            // tracks only the stored progress is reset, which needs the cache service. Rows are
            // redrawn only if something changed.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                boolean refreshNeeded = true;
                if (isCurrentTrack) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        String fromUri = playlist.getUrl(index);
                        cacheService.setProgress2(fromUri, 0);
                    }
                } else {
                    if (cacheService != null) {
                        String fromUri = playlist.getUrl(index);
                        cacheService.setProgress2(fromUri, 0);
                    } else {
                        refreshNeeded = false;
                    }
                }

                if (refreshNeeded) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletion goes through the bound cache service or, when none is bound, through a
            // DELETE intent.
            case 19: {
                if (playlist == null) {
                    break;
                }

                AudioItem theItem = playlist.getItem(index);
                if (theItem == null) {
                    break;
                }

                if (cacheService == null) {
                    Intent intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                    startService(intent);
                } else {
                    cacheService.deleteCached(theItem.url);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;

        switch (id) {
            // Progress dialog for a running fetch. When a task exists, cancelling the dialog
            // cancels it, clears the pending item and removes the dialog, so the next
            // showDialog(3) builds it afresh.
            case 3: {
                // Getting track information
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            // The inflated view is kept in trackInfoView because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll offset.
            case 2: {
                // Track information
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null
                );

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                result = builder.create();
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

//endregion Context menu

    //region Saving instance state

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The scroll offset is captured only while the info dialog is showing. The trackInfo
        // strings, menu flags and status text are saved for onCreate to restore.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

//endregion Saving instance state

//region Activity result

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // With the grant and the pending values still set, the storage-permission step runs next;
        // without the grant, pending state is dropped.
        if (requestCode == 50) {
            boolean permissionCheck = canWriteSettings();
            if (!permissionCheck) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            } else {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingItemIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

//endregion Activity result

//region Cache sync

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheConnection does; doInBackground reads the activity's
         * fields from a worker thread.
         */
        Audio272151 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            // Becomes true when any cache flag or state is changed, which tells onPostExecute to
            // redraw.
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadEnabled = NetworkState.isDownloadAllowed();

                // With an audio service, each track is reconciled and the playing track's state is
                // written; the branch without one reconciles only the pin flags and downloaded
                // states.
                if (activity.audioService != null) {
                    boolean isPlayingList = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, AudioItem.empty() is used. isPlayingTrack
                    // is only consulted together with isPlayingList, so no track is treated as
                    // playing then.
                    AudioItem currentItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        boolean isPlayingTrack = item.isSame(currentItem);

                        if (activity.cacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                            // Pinned items lose the flag when caching is disallowed or the file is
                            // gone. Unpinned DOWNLOADED items are pinned if the file exists and
                            // caching is allowed, and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setFlag(fromUri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                result = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // QUEUED items are downloaded when downloads are allowed and the item
                            // is remote and not live. PLAYING or STREAMING states on tracks other
                            // than the one playing from this list become STOPPED.
                            if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.streamType.isLive()) {
                                    activity.cacheService.downloadIfAbsent(item.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingList || !isPlayingTrack)) {
                                activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                result = true;
                            }
                        }

                        // The playing track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused; in any other service state it is skipped.
                        if (isPlayingList && isPlayingTrack) {
                            CacheItem.CacheState playState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setStatus(fromUri, playState);
                            result = true;
                        }
                    }
                } else {
                    // Without an audio service, only the pin reconciliation runs; continue skips
                    // tracks that need no change so that result stays false for them.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fromUri = item.url;
                        if (activity.cacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            if (cacheItem.pinned) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            result = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            // A cancelled task or an unchanged cache skips the redraw.
            Boolean changed = (Boolean)o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //endregion Cache sync
}
