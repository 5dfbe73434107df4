/*
 * Shows one audio playlist with transport controls (play, pause, previous, next, shuffle, repeat),
 * a seek bar, a per-track context menu and a track info dialog. It binds to AudioService for
 * playback and to AudioCacheService for downloads. It listens for local broadcasts from the audio
 * service and from Audio272142_PlaylistManager, which loads, expands and saves the playlist file
 * in the background. The playlist field is shared with the service: syncPlaylist and the receivers
 * hand the same object to audioService.setPlaylist, and isPlayingThisPlaylist decides whether
 * service events change this screen. Binding and receiver registration happen in onStart and are
 * undone in onStop, while saved shuffle and repeat preferences take priority over the playlist's
 * own modes.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's item-click
 * and context-menu callbacks. A tapped row arrives at onItemClick and a long-pressed row at
 * onCreateItemContextMenu, each with the row's playlist index.
 */
public class Audio272142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    // inner classes
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles the local broadcasts registered in onStart for the playback service. Every
         * action is dropped unless isPlayingThisPlaylist holds, so playback started from another
         * screen does not move this seek bar, the buttons or the title. The early return also
         * means the list is not redrawn for those broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // if the currently playing playlist is not the same, ignore broadcast
                return;
            }
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String newStateName = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws when the extra is missing or is not the exact name of a
                // PlaybackState constant, so the service must send the constant's name unchanged.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    // A track is about to start. The pause button is shown ahead of time, any
                    // blinking left over from a pause stops, and the position display resets to
                    // zero until position broadcasts arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reloads the duration and position from the service and,
                        // while it is playing, schedules progressUpdater for once-per-second
                        // refreshes.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // The blinker toggles the current-time view on each tick to mark a pause.
                        // The Preparing, Playing and Stopped cases stop it through stopTitleBlink,
                        // which also leaves the view visible.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so the view is looked up again before it is
                        // reset here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it holds something other than the
                        // no-track label. A stopped player therefore shows a blank title rather
                        // than the last track's name, while a no-track label stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // After any state change all rows are rebound so they pick up the new state.
                // recyclerView is assumed to be set, as onCreate does.
                RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is used directly as seek bar progress, in the same units
                    // as the maximum that updatePlaybackUi takes from the service's duration. A
                    // missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // Missing or empty text falls back to the no-track label. Non-empty text is
                // blanked when the service is stopped and the title is not already the no-track
                // label, matching the Stopped case. A late text broadcast therefore does not bring
                // back a finished track's name.
                if (newText == null || newText.length() == 0) {
                    newText = Audio272142.this.getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Audio272142.this.getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
                // track changes need no handling here
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the broadcast carries one; an
                // error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the
     * playlist field and is pushed to the service. A file that could not be loaded triggers an
     * expansion from the resource arrays, and an expansion error collapses the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = true;
                // Because && binds tighter than ||, samePlaylist is false when no service is bound
                // or when the service holds a different playlist. It is true when the service
                // holds this same playlist or none at all. It is computed before the field is
                // replaced, so it compares against the playlist shown before the load.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                // The current modes are read before the field is replaced, so the user's shuffle
                // and repeat choices survive the load instead of whatever modes the loaded file
                // carries.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272142_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    // syncPlaylist copies the service's current index and state into the new
                    // object and gives it to the service when both refer to the same playlist.
                    // This happens before the list and icons are redrawn.
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the merged playlist back keeps the saved file in step with the
                    // carried-over modes; savePlaylist also stores it as the manager's current
                    // playlist.
                    savePlaylist();
                    // samePlaylist can only be true when audioService is non-null, so the check
                    // above covers this dereference.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi does not start the blinker itself, so when this playlist is
                    // paused in the service the blinker is restarted here after the replacement.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved file, the playlist is rebuilt from the resource arrays.
                // That request answers later with PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            } else if ("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Performs the same replacement as PLAYLIST_LOADED, with two differences. It does
                // not save, since expandPlaylist already asks the manager to save after expanding.
                // It also does not refresh the playback controls or the blinker. The spinner shown
                // by expandPlaylist is collapsed whether or not a playlist came back.
                boolean samePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    samePlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272142_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.obviZo.Audio272142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING changes the UI; other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts and unregistered in
     * onStop.
     */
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
     * Reconciles the cache service's per-URL records with this playlist on a background thread.
     * Pinned and downloaded records whose file is gone, or whose caching is not allowed, are
     * demoted. Queued remote tracks start downloading when downloads are allowed. The track the
     * service is playing gets its record set to streaming, playing or paused. The result is
     * Boolean.TRUE when any record changed, and onPostExecute turns that into a list redraw.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute, as cacheConnection does; doInBackground dereferences it
         * without a null check.
         */
        Audio272142 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Activity fields are read from the worker thread. Cancellation from onStop is checked
            // only between loop iterations.
            Playlist ownerPlaylist = owner.playlist;
            boolean changed = false;
            if (ownerPlaylist != null && owner.cacheService != null) {
                // Both network permissions are read once per run, so a change in network state
                // takes effect at the next sync.
                boolean appDataAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The service's playlist is passed as the argument and may be null when the
                    // service has none.
                    boolean isPlayingThisPlaylist = ownerPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another playlist is playing, the empty item becomes the comparison
                    // target. Rows are treated as current only together with isPlayingThisPlaylist
                    // further down.
                    AudioItem currentItem = isPlayingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int size = ownerPlaylist.size();
                    // The size is captured once, and the loop also stops as soon as the task is
                    // cancelled, which onStop does.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (owner.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                // A pinned record stays flagged only while caching is allowed and
                                // its file still exists on disk; otherwise its flag is cleared.
                                // Example: with caching turned off, the flag is cleared even
                                // though the file is present.
                                if (cacheItem.pinned) {
                                    if (!(appDataAllowed && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned record in the DOWNLOADED state is flagged when
                                    // caching is allowed and the file exists, and reset to NONE
                                    // otherwise. Either way the list needs a redraw. Records in
                                    // other states are left to the checks that follow.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (appDataAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                            owner.cacheService.setFlag(key, true);
                                        } else {
                                            owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Queued remote tracks that are not live streams are handed to
                                // downloadIfAbsent when downloads are allowed. Otherwise, a record
                                // left in PLAYING or STREAMING is reset to STOPPED unless it
                                // belongs to the track this playlist is playing now.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        owner.cacheService.downloadIfAbsent(item.url);
                                    }
                                } else {
                                    if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: playing while
                            // streaming becomes STREAMING, playing otherwise becomes PLAYING, and
                            // paused becomes PAUSED. In any other service state the continue skips
                            // the write and leaves changed as it was.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.cacheService.setStatus(key, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the pinned and downloaded
                    // reconciliation runs; queued downloads and playing states are left alone. The
                    // continue statements skip records that are already consistent, so those do
                    // not count as changes.
                    int size = ownerPlaylist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = ownerPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (owner.cacheService.isDownloaded(key)) {
                                CacheItem cacheItem = owner.cacheService.getItem(key);
                                if (cacheItem.pinned) {
                                    if (appDataAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.cacheService.setFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (appDataAllowed && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setFlag(key, true);
                                    } else {
                                        owner.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (ownerPlaylist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            // The flag is boxed so onPostExecute can cast the Object result back to Boolean.
            return (changed) ? Boolean.TRUE : Boolean.FALSE;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread. The list is redrawn only when the run finished uncancelled
            // and changed at least one record.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapterBase = owner.recyclerView.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            }
        }
    }

    // data members
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    /**
     * When true, the next refreshPlaylistView or service connection starts playback from track 0
     * if no pending track is queued. Each of them clears the flag after acting, and onCreate
     * resets it to false.
     */
    private boolean playlistNeedsPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * it. showRefreshAction and hideRefreshAction check it before expanding or collapsing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request that arrived before the menu existed, which onCreateOptionsMenu
     * replays. It is kept across recreation under StartProgressWhenActionReady.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown. onPrepareDialog fills that dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After the service connects it may be replaced by the
     * service's own object for the same playlist, so index and mode changes are shared with
     * playback.
     */
    private Playlist playlist;
    private AdViewHolder playlistLoader;
    /**
     * The views below are looked up lazily with findViewById and cached. onStop nulls seekBar and
     * trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils, and it is passed to
     * AppUtils.getAppName when share text is built.
     */
    int accentColor = -1;
    /**
     * Sound type awaiting permission: 1 for ringtone, 2 for notification sound, 3 for alarm sound,
     * or -1 for none. The same value serves as the permission request code that
     * onRequestPermissionsResult switches on.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1 for none. It is cleared
     * together with pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * showToast reuses a single Toast so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Replaced by applyThemeColors when a color or a toolbar theme is available.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * The title text last passed to setTrackTitle. Several handlers compare it with the no-track
     * label to decide whether to overwrite the title. It is saved in the instance state so a
     * recreated activity shows the same text.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * serviceConnected and serviceBinding together keep onStart from binding twice. onStop unbinds
     * when either is set and clears both.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart and again on connection, so a failed bind is
     * retried at the next onStart.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * These flags gate the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected. The share-action flag gates the toolbar share item.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * The visibility the blinker applies on its next tick; it is flipped after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run dialog work on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1; // rotation value not yet set
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1. The service connection or
     * refreshPlaylistView consumes it and resets it to -1, and it takes precedence over
     * playlistNeedsPlay.
     */
    private int pendingAutoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connection, the service's playlist is reconciled with this one. An empty or missing
        // service playlist receives this one. When both describe the same playlist, this activity
        // adopts the service's object so the list and the player share one current index.
        // Auto-play runs only after that, so playTrack works on the adopted object.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the service object
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            // we are now connected to the service
            serviceConnected = true;

            // update the play and pause buttons and the seek bar
            updatePlaybackUi();

            // restart title blinking if the service is paused
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }
            // Nothing is reconciled while the playlist is still loading; the playlist manager's
            // broadcast later calls syncPlaylist instead.
            if (playlist != null) {
                // if we have a playlist, check whether the same playlist
                // is still loaded in the service
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // update recycler view
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    if (pendingAutoPlayTrack >= 0) {
                        playTrack(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        playlistNeedsPlay = false;
                    } else {
                        // loaded new playlist: start playing now
                        if (playlistNeedsPlay) {
                            playTrack(0);
                            playlistNeedsPlay = false;
                        }
                    }
                }
            }
            // The icons are refreshed after connecting because the mode lookups can fall back to
            // the service when no preferences object is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connection, the service is pointed at its shared data file, the activity-specific
        // file is passed to mergeAndDelete, and a CacheSyncTask is started to bring the records in
        // line with the playlist.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // get the service object
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // we are now connected to the service
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272142_cache.dat");

            // A new task is created for each connection because an AsyncTask can be executed only
            // once; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio272142.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStart binds again; cacheService itself keeps its last
            // value.
            cacheServiceBound = false;
            playlistLoader = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Audio272142.CacheSyncTask cacheTask;
    /**
     * Each tick toggles the current-time view. With titleBlinkVisible starting false, the first
     * tick hides the view and the second shows it. This continues until stopTitleBlink makes it
     * visible again.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    /**
     * Polls the service and reposts itself every 1000 ms, but only while the service reports
     * playing, so pausing or stopping ends the loop at the next tick. A position of -1 shows 0:00
     * and passes -1 to the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int seekPosition = audioService.getCurrentPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * These fields hold the track info dialog's content, so onSaveInstanceState can keep it across
     * recreation and onPrepareDialog can redraw it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched. It is set before showDialog(3) and cleared by
     * showTrackInfo or on failure.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml treats a URL equal to this value as having nothing new, so live-stream info for
     * it is shown empty without a fetch. It is kept in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource arrays describe tracks that the playlist manager must expand. It
     * decides how onCreate loads, whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Inflated for dialog 2 in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;


    // private methods
    private String getTrackDescription(AudioItem item) {
        // Builds share text from the title, with the non-empty artist, album and year in
        // parentheses, comma-separated in that order. Example: title Song, artist A and year 1999
        // give Song (A, 1999); title Song with only album B gives Song (B). Without a title the
        // URL alone is used. A null item, or one with neither title nor URL, yields an empty
        // description.
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    // append the available details in parentheses
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // When shouldShareUrl is true, the URL follows the title after a single space.
                description = item.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // A non-empty description is wrapped in listening_to; an empty one lets the caller fall
        // back to the app name.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing maxAge as the maximum age
     * in milliseconds. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obviZo.Audio272142.PlaylistManager.action.LOAD", null, this, Audio272142_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272142_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, so the listener must tell them apart by its which argument.
     * Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Example: if the service is playing another screen's
     * playlist and playing is true, showPause is still false, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // the pause button is only shown while this playlist is playing
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the name
     * is resolved through getFilePath and checked on disk. CacheSyncTask calls this from its
     * worker thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL is never new.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Restores visibility as well as stopping, since the blinker may stop in its hidden phase.
     * Does nothing while the time view has not been looked up yet.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets activeColor from the given color, or from the toolbar theme's primary text color when
     * the argument is -1. inactiveColor is then derived as a faded variant from the same theme,
     * falling back to activeColor. Play, pause, previous, next and the time and title texts take
     * activeColor. The shuffle and repeat indicators start with inactiveColor until the icon
     * updaters recolor them by mode.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int secondaryTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (secondaryTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, secondaryTheme);
                activeColor = ThemeUtils.getPrimaryTextColor(context);
            }
        } else {
            activeColor = primaryColor;
        }
        inactiveColor = activeColor;
        {
            // secondary theme applies to control buttons
            int secondaryTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (secondaryTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, secondaryTheme);
                // get faded color for toggle buttons
                inactiveColor = ThemeUtils.getSecondaryColor(context, activeColor);
            }
        }
        // color control buttons
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is tied to this activity class.
     * Shuffle and repeat choices are stored here, and the scroll position in the other.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Looks the view up once and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) Audio272142.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view cannot be found, so comparisons and saved state
     * still see the latest text.
     */
    private void setTrackTitle(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Audio272142.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Creates the adapter on first use and afterwards swaps the playlist into it, then restores
     * the saved scroll and may start playback. Example: launched with AutoPlayTrack 3 while the
     * service is paused on another playlist, track 3 starts. If the service is paused on this same
     * playlist nothing starts, but the pending track is still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
        if (adapterBase == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272142));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) adapterBase;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // set the list to the previous (or zero) scroll index
        restoreListScroll();
        if (playlist != null && audioService != null) {
            // check if the loaded playlist needs to auto-play
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence groups this as stopped, or paused on a different playlist; a service
                // that is playing anything is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // start playback now from the specified track
                    playTrack(pendingAutoPlayTrack);
                }
                // no pending start any more
                pendingAutoPlayTrack = -1;
            } else {
                if (!playlistNeedsPlay) {
                    // Without a pending track or a play request there is nothing to start.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    // start playback now
                    playTrack(0);
                }
            }
            // reset flag
            playlistNeedsPlay = false;
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this activity's id, modes and owner. It
     * then asks the manager to fill that playlist from the four track resource arrays and save the
     * result to the playlist file. The refresh spinner stays up until PLAYLIST_EXPANDED or an
     * ERROR broadcast hides it.
     */
    private void expandPlaylist() {
        // start the playlist manager to expand the resources into the playlist
        Intent intent = new Intent("com.obviZo.Audio272142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272142_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272142/playlist_31";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio272142_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272142_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272142_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272142_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272142_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272142_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Returns null only when no preferences object is available. A missing key yields OFF, and a
     * stored value that is not a RepeatMode name makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The saved preference wins. The playlist, the service and finally OFF are consulted only when
     * loadSavedRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // load saved repeat mode
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            // read repeat mode from playlist or default
            if (playlist != null) {
                // read it from the playlist
                repeatMode = playlist.repeatMode;
            } else {
                // allow audio service to default repeat mode
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }

        }
        return repeatMode;
    }

    /**
     * Same as the repeat variant, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same precedence as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // load saved shuffle mode
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            // read shuffle mode from playlist or default
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // allow audio service to default shuffle mode
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }

        }
        return shuffleMode;
    }

    /**
     * Reads the row index saved by saveListScroll, defaulting to 0, and jumps to it without
     * animation. Nothing happens before the layout manager exists.
     */
    private void restoreListScroll() {
        // restore list scroll
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int item = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // LinearLayoutManager scroll without animation method
                layoutManager.scrollToPosition(item);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // returns true if the same playlist is playing
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The result per mode: OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the
     * repeat-one icon in activeColor, and ALL_TRACKS shows the plain icon in activeColor. The
     * color comes from the SRC_IN filter applied after the switch. Any other value shows the plain
     * icon faded and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and fades it. SHUFFLE keeps whatever drawable is set and only
     * switches to activeColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the playlist and the icon, then persists it; commit writes
     * synchronously on the UI thread. The options menu passes null so no toast appears, while the
     * toolbar toggle passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // save repeat mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * When SHUFFLE is chosen, shuffles the activity's playlist, then the service's playlist unless
     * hasSameOrder reports that it already matches the activity's order. Choosing SEQUENTIAL only
     * changes the mode on each playlist; the order is not restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // save shuffle mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Expands the refresh item into its progress view when the menu exists; otherwise
     * progressRunning records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the item if present and drops any recorded request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks up the seek bar again on every call. When this playlist is the one playing, it enables
     * seeking. Once the service is prepared, it also shows duration, position and title from the
     * service and starts progressUpdater while playing. Otherwise everything resets to zero and
     * the no-track label. The seek listener is reattached on each call.
     */
    private void updatePlaybackUi() {
        int pos;
        int duration;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is unset or shows the no-track label, so
                    // error text or a blank title set by a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(Audio272142.this.getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Each call made while playing posts another progressUpdater run.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; progress set from code is ignored. The time label
                        // follows the drag, but the service seeks only when this playlist is the
                        // one playing.
                        if (fromUser && audioService != null) {
                            // only seek if this is the playlist that is playing
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // this playlist is not playing
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                // recyclerView is assumed set by onCreate.
                RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                if (adapterBase != null) {
                    adapterBase.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the playlist as the manager's current playlist, then starts the SAVE action naming
     * the playlist file.
     */
    private void savePlaylist() {
        // save playlist
        {
            Intent intent = new Intent("com.obviZo.Audio272142.PlaylistManager.action.SAVE", null, this, Audio272142_PlaylistManager.class);
            intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272142_playlist.json");
            Audio272142_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) Audio272142.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stores the first fully visible row (0 when there is none, as with an empty list) in this
     * activity's own preferences. It also stores the playlist's playback state name and current
     * index. Nothing is saved before the layout manager exists.
     */
    private void saveListScroll() {
        // save list scroll
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Selects the row in the playlist, then resolves the item through the adapter, so nothing
     * plays before refreshPlaylistView has created one. The playlist is handed to the service and
     * a play intent carries the index. The service is then bound if not yet connected; otherwise
     * the controls are refreshed. trackTitleView is reset so it is looked up again.
     */
    private void playTrack(int position) {
        // track was tapped. alert the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                // set this playlist on the service
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                // create the Intent
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // set data for service to handle start command
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;
                if (!serviceConnected) {
                    serviceBinding = true;
                    // bind the service to connect to it
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // update the play and pause buttons and the seek bar
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Takes fetched metadata. It clears the pending task and item, then, on the handler's thread,
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2. Live-stream
     * metadata adds the song title under the track title plus a block of status, listener and
     * bitrate lines. Artist, album and year are left empty.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String cxnInfo = "";
                    // Anything other than the shared empty instance counts as fetched metadata.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String systemNewline = System.getProperty("line.separator");
                        String line;
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += systemNewline;
                            trackInfoTitle += systemNewline;
                            trackInfoTitle += trackInfo.getSongTitle();
                        }
                        {
                            // A nonzero streamStatus is reported as online. The following lines
                            // add current, unique, peak and maximum listener counts and the
                            // bitrate, joined by the system line separator.
                            line = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + systemNewline;
                            line += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + systemNewline;
                            line += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + systemNewline;
                            line += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + systemNewline;
                            line += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                            cxnInfo = line;
                        }
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = cxnInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Compares against the field, which every call here also passes as the argument. When the
     * service holds a different object for the same playlist, the service's current track is
     * located in the given playlist and its state copied, then the given playlist replaces the
     * service's. A service holding a different playlist returns early and keeps it. A service
     * holding none just receives this playlist.
     */
    private void syncPlaylist(Playlist playlist) {
        // synchronizes the specified playlist with the one used by the audio service
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: if the service's index is 2 and the item there is the one playing,
                    // 2 is used. If the index is -1 or points elsewhere, the playing item is
                    // searched for first as an item, then by its URL. An index that is not valid
                    // in this playlist is ignored, and its current index stays.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // the current track index is not the current track: find the current track index
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // try comparing by item
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                // try comparing by url
                                currentIndex = playlist.indexOf(item.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reports telephony when no TelephonyManager is available, so only a device reporting
     * PHONE_TYPE_NONE is treated as lacking it. The ringtone option depends on this.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * setTrackAsSound refuses to run unless shared storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the request first. Without the storage permission, it either explains through a
     * dialog, when the system says a rationale should be shown, or asks directly. The sound type
     * is the request code so onRequestPermissionsResult can finish the job. With the permission
     * already granted, it sets the sound at once and clears the pending values.
     */
    private void requestSoundPermissionAndSet(final int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // permission has not been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // already asked for permission but user denied - give further explanation
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request it
                                ActivityCompat.requestPermissions(Audio272142.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // just request it
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // permission has already been granted
            switch (soundType) {
                // Maps the menu's sound numbering to RingtoneManager types. Any other number sets
                // nothing but still clears the pending values.
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }

    }

    /**
     * Explains the need, then opens the system page where the user can let this package modify
     * settings. onActivityResult with request code 50 resumes the pending request. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int soundType, int trackIndex) {
        pendingPermissionRequest = soundType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // go to settings to allow this permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Before Android 6.0 writing settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks, in order, that shared storage is mounted, a playlist is present, the index is valid
     * and the track is not a live stream. For a ringtone it also checks for telephony. Each
     * failure shows a long toast, naming the sound type where the message allows. The work itself
     * goes to SetRingtoneService with the item, the playlist's folder and the type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            // An invalid index leaves item null and leads to the could-not-get-item toast.
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // overridden AndromoActivity methods
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272142_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activities are listed in a string array resource.
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // -1 means no swatch was found, so the controls keep their background. The parameter
        // accentColor shadows the field, and applyThemeColors runs with the parameter in both
        // cases.
        if (primaryColor != -1) {
            // store swatch
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Inflates the audio screen layout, which must contain the list that onCreate uses without
        // a null check.
        setContentView(R.layout.audio_main);
    }

    // AndromoActivity overridden Activity methods
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result from asking for permission to modify system settings
        if (requestCode == 50) {
            // Request code 50 comes from requestWriteSettingsPermission. If the user granted the
            // setting, the stored sound request continues with the storage permission step;
            // otherwise it is dropped. Every request code is also passed on to the base class.
            if (canWriteSettings()) {
                // the user has granted this permission
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestSoundPermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                // user has not granted permission. Abort this operation
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id carries the playlist index and the group id the action. Groups 1 to 3 set a
     * sound, 4 shares, 6 shows track info, 11 downloads then plays, and 12 downloads. Group 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached file. Any other group goes to the base class, and handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        {
            int position = menuItem.getItemId();
            // Items with id -1 carry no playlist index and are left to the base class.
            if (position == -1) {
                return super.onContextItemSelected(menuItem);
            }
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    // do-while(false) lets a disabled menu flag break out early while still
                    // reaching the case's own break.
                    do {
                        if (!ringtoneMenuEnabled) {
                            break;
                        }
                        // Write-settings access comes first. Without it, the settings dialog runs
                        // and the storage step follows from onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    while (false);
                    break;
                case 2:
                    do {
                        if (!notificationMenuEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    while (false);
                    break;
                case 3:
                    do {
                        if (!alarmMenuEnabled) {
                            break;
                        }
                        if (canWriteSettings()) {
                            requestSoundPermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    while (false);
                    break;
                case 4:
                    do {
                        if (!shareMenuEnabled) {
                            break;
                        }
                        // Share text comes from getTrackDescription, falling back to the
                        // listening-to text with the app name. Nothing is sent when the item or
                        // playlist is missing.
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(position);
                            if (item != null) {
                                String message = getTrackDescription(item);
                                if (message.length() == 0) {
                                    String appName = AppUtils.getAppName(this, accentColor);
                                    message = getString(R.string.listening_to, appName);
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                        break;
                    }
                    while (false);
                    break;
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // Uses the bound cache service directly when available; otherwise
                            // starts it with a DELETE intent carrying the URL.
                            if (cacheService == null) {
                                Intent mediaIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                mediaIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                                startService(mediaIntent);
                            } else {
                                cacheService.deleteCached(item.url);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        // Only remote tracks that are not live streams can be downloaded; other
                        // tracks are ignored without a message.
                        if (item != null && item.isRemote() && !item.streamType.isLive()) {
                            if (cacheService == null) {
                                Intent mediaIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                mediaIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                                mediaIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                startService(mediaIntent);
                            } else {
                                cacheService.downloadIfAbsent(item.url);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.getItem(position);
                        if (clickedItem != null && clickedItem.isRemote() && !clickedItem.streamType.isLive()) {
                            // Builds a play intent for this track and wraps it in a PendingIntent
                            // handed to the cache service, together with a pending load intent for
                            // the playlist file. PendingIntent matching ignores extras, so
                            // separate codes from RequestCodes.next keep these two, and those
                            // built for other tracks, distinct.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            AudioItem item = clickedItem;
                            String trackTitle = item.title;
                            // create this intent but do not broadcast it: it will be sent when the track is downloaded
                            Intent audioIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                            // specify the playlist track number to play
                            audioIntent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                audioIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlist.id);
                            }
                            audioIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272142_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.obviZo.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio272142_PlaylistManager.createLoadIntent(this, "Audio272142_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            audioIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    // With a bound cache service, the download is queued directly.
                                    // Otherwise the service is started with an AUTOPLAY intent
                                    // carrying the same PendingIntent.
                                    cacheService.download(item.url, false, true, pendingIntent);
                                } else {
                                    // create the cache intent
                                    Intent mediaIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    mediaIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                                    mediaIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    mediaIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    // start the intent
                                    startService(mediaIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            cacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case 14:
                case 15: {
                    // play particular track
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 18: {
                    boolean changed = false;
                    if (audioService != null && playlist != null) {
                        // only reset the player if it is the current track
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            // update this track's cache item position
                            if (cacheService != null) {
                                String url = playlist.getUrl(position);
                                // set position to 0
                                cacheService.setProgress2(url, 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            // update this track's cache item position
                            String url = playlist.getUrl(position);
                            // set position to 0
                            cacheService.setProgress2(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                            if (adapterBase != null) {
                                adapterBase.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 16:
                    if (audioService != null && playlist != null) {
                        // only pause it if it is the current track
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        // Pause and stop are sent only for the row currently playing in this
                        // playlist, so long-pressing another row does not affect playback.
                        if (isCurrentItem) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // only stop it if it is the current track
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (isCurrentItem) {
                            // stop the audio service
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            trackInfoItem = item;
                            // Shows the progress dialog; preparing it in onPrepareDialog starts
                            // the metadata fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and plays its current
     * index, or 0 without a playlist; pause and stop go to the service as they are. Previous and
     * next talk to the service only when this playlist is playing; otherwise they just move the
     * highlighted row. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play is ignored until the service connects.
                if (audioService != null) {
                    // set this playlist on the service
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    // create the Intent
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // set data for service to handle start command
                    intent.putExtra("com.obviZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return;
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist implies audioService is non-null, so this dereference is
                // covered.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // view playlist: prev track
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                        if (adapterBase != null) {
                            adapterBase.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // playing playlist: next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // view playlist: next track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapterBase = recyclerView.getAdapter();
                        if (adapterBase != null) {
                            adapterBase.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // enter random mode
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    // enter sequence mode
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // enter repeat one state
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // enter repeat all state
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // enter off state
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The order of steps matters. The controls stub is inflated before any button lookups, the
     * list and layout manager exist before a playlist is built, and restored state is read before
     * deciding how to load. The playlist is then requested from the manager, built directly from
     * resources, or left to a load already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ImageButton button;

        // set title
        setToolbarTitle(R.string.Audio272142_activity_title);

        // inflate the music controls
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) lets the inflated layout keep its own id. If inflation yields
        // nothing, the stub is hidden.
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsView.inflate();
            if (inflatedView == null) {
                // remove from view
                musicControlsView.setVisibility(View.GONE);
            }
        }

        // get the button controls and attach the handlers

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView is assumed present; many methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean queryApp;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup interrupted by recreation forces a fresh playlist load with
            // maxAge 0.
            queryApp = trackInfoItem != null;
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
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            queryApp = false;
        }
        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // might need to play a particular track
            pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        playlistNeedsPlay = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // arrives by broadcast, while a plain one is built synchronously here. While the manager
        // is busy, its broadcast is awaited, and only the refresh item state is set.
        if (!Audio272142_PlaylistManager.isLoadingOrExpanding(this)) {
            // check if the default playlist resource contains items
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272142_track_types, R.array.Audio272142_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // load the data file in the background; a day old at most unless track info is pending
                long maxAge = showingTrackInfo || queryApp ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272142/playlist_31";
                // addTracks reads the files, titles, descriptions and types arrays; the remaining
                // settings go onto the builder it returns.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio272142_track_files, R.array.Audio272142_track_titles, R.array.Audio272142_track_descriptions, R.array.Audio272142_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272142_track_types, R.array.Audio272142_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio272142_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is recorded once the layout is inflated.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors use the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info from a view inflated here and filled in onPrepareDialog. Dialog 3
     * is an indeterminate progress dialog; cancelling it stops the metadata task and removes the
     * dialog so it is rebuilt next time. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    dialog = dialogBuilder.setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins the share item to the toolbar when enabled and keeps the refresh item only for
     * expandable playlists. A spinner request recorded before the menu existed is replayed through
     * showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops the metadata task and the blinker; the service binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    /**
     * Share text comes from the service when it is prepared: the now-playing text, plus the URL
     * when the item allows it. Otherwise it comes from the playlist's current track, and failing
     * that from the app name. The repeat items count as handled only with a playlist. The shuffle
     * items are applied but not marked handled, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        //get item id from menu item
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                // get string to share
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getTrackDescription(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    String appName = AppUtils.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, appName);
                }
                // create the send intent
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(i);

                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on every pause so restoreListScroll can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListScroll();

        retainingInstance = false;
    }

    /**
     * For dialog 2, fills the title and shows or hides each optional section, with its heading and
     * divider, by whether its text is empty. The description's scroll offset is restored after
     * layout by posting to the scroll view. For dialog 3, starts the metadata fetch for
     * trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    View infoView;
                    View divider;
                    TextView textView;
                    // set title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the no-title label.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // set artist
                    infoView = trackInfoView.findViewById(R.id.artist_heading);
                    divider = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        // hide artist
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        // show artist
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // set album
                    infoView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        // hide album
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        // show album
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // set year
                    infoView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // set shoutcast info
                    infoView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        // hide shoutcast info
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        // show shoutcast info
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    // set description
                    infoView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        // hide description
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        // show description
                        if (infoView != null) {
                            infoView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new text has been laid out,
                                // so the saved offset has content to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are queried with MetadataTask2 unless their URL is null or
                    // equals lastBadHtml, in which case empty info is shown straight away. Other
                    // tracks use AssetInfoTask for bundled assets and MetadataTask for anything
                    // else.
                    if (item.streamType.isLive()) {
                        if (hasNewHtml(item.url)) {
                            // store the item to show track info for when we receive the metadata
                            trackInfoItem = item;
                            Audio272142TrackLoadCallback callback = new Audio272142TrackLoadCallback(this, item);
                            // create and start the download task
                            MetadataTask2 metadataTask = new MetadataTask2(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.url});
                        } else {
                            // show empty track info
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        // store the item to show track info for when we receive the metadata
                        trackInfoItem = item;
                        Audio272142TrackMetadataListener callback = new Audio272142TrackMetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileUri = item.url;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder audio with url a.mp3 opens audio/a.mp3 from the
                                // assets. A null or empty folder uses the url as it is.
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    fileUri = audioFolder + "/" + fileUri;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending task and item are
                                // cleared and the fallback runnable is posted to the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // create and start the download task
                            MetadataTask remoteTask = new MetadataTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    // Without an item, an error toast runnable is posted instead.
                    handler.post(new TrackInfoErrorToast(this));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown. Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // show a check mark next to the current shuffle and repeat choices
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                int subMenuItemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestSoundPermissionAndSet. A denied or
     * cancelled request does nothing, and the pending values are cleared whatever the code or
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides what happens on return.
     * EXPANDED expands again from resources, SAVED reloads the file, and any other status leaves
     * the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            // need to reload it?
            PlaylistStatus state = Audio272142_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else {
                if (state == PlaylistStatus.SAVED) {
                    // accept a saved playlist up to one day old
                    loadPlaylist(86400000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those read in onCreate. The dialog's scroll offset is stored only while the
     * dialog is showing; otherwise no offset is saved, and onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // preserve contents while screen orientation changes
        if (trackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers, each only if not already done, then
     * refreshes the controls. The player-type preference is read first. Registration goes through
     * the local broadcast manager, so only broadcasts sent through it within this process arrive.
     */
    @Override
    public void onStart() {
        super.onStart();

        // read preference for desired player type
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind in progress, so another onStart before the connection
        // arrives does not bind again.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            // set data for service to handle start command
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            // bind the service to connect to it
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // A bind that fails returns false and is retried at the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create receivers
        if (audioServiceReceiver == null) {
            // the filter tells us which broadcasts we want to hear from the service
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // register to get broadcasts from the service
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // register to get broadcasts from the playlist manager
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272142.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cache sync is cancelled, both services are unbound, and the receivers are
     * unregistered and nulled so onStart recreates them. Cached views are dropped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio272142_PlaylistManager.isSavingOrExpanding(this)) {
                // save the playlist
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // unbind from the service
        if (serviceConnected || serviceBinding) {
            unbindService(audioConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        // not needed any more
        hideRefreshAction();
    }

    // list item listener methods
    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        // play the track that was tapped
        playTrack(position);
        // report event to analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. It adds the title as header, track info as group
     * 6 and the adapter's track actions. Ringtone (only with telephony), notification, alarm and
     * share follow according to their flags. Each item's id is the list index, which
     * onContextItemSelected reads back, and an invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, listIndex);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // add ringtone menu item
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            // add notification menu item
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            // add alarm sound menu item
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // add share menu item
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

}
