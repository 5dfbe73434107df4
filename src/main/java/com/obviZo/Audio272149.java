/*
 * Shows a playlist of audio tracks with a play, pause and seek control bar, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of that, so service
 * fields are only usable between the two. The playlist is either built directly from resource
 * arrays or, when expandable, loaded and expanded by Audio272149_PlaylistManager, whose broadcasts
 * replace the playlist field and push it to the service through syncServicePlaylist. Service
 * broadcasts drive the seek bar, time labels, title and the blinking paused time. Shuffle and
 * repeat modes are kept in shared preferences, which getEffectiveShuffleMode and
 * getEffectiveRepeatMode read first.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio272149 extends AndromoActivity implements
            View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean enabledByDefault = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent activity
     * can be reached for the "material" case.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Holds the last toolbar color other than -1 passed to onToolbarSwatchReady, which also paints
     * the music controls background with it.
     */
    private int toolbarColor;

    /**
     * A value of -1 means the accent color is not yet resolved; onCreate fills it from AppUtils
     * once, and the share paths pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * Last text handed to setTrackTitle. It is written even when no title view exists, saved
     * across recreation, and compared with the no_track string to decide whether a new title may
     * replace it or a stopped player's title should be blanked.
     */
    private String statusText;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Pending sound request: the context menu group (1, 2 or 3) here and the chosen track position
     * in pendingSoundType. Both stay -1 when nothing is pending, and every branch that ends a
     * permission dialog, settings screen or permission result puts them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the text of
     * the same toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Initial icon colors, used until applyTheme overwrites both; applyTheme first sets
     * inactiveColor equal to activeColor and then derives it from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Set from the binder in the audio connection and cleared only in onDestroy, so after onStop
     * it can still point at a service that is no longer bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * True once the audio connection has delivered the service; onStart also checks bindRequested
     * so a bind that is still pending is not requested twice.
     */
    private boolean serviceBound = false;
    /**
     * Holds the return value of bindService for the cache service, so it becomes true as soon as
     * the bind is accepted, before the connection callback runs; a refused bind leaves it false
     * and the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * Set whenever a bind of the audio service has been issued, so onStop unbinds even if
     * onServiceConnected has not yet arrived.
     */
    private boolean bindRequested = false;
    /**
     * The activity's own playlist, shown by the adapter. isPlayingPlaylist compares it with the
     * service's playlist to decide whether the control bar reflects real playback.
     */
    private Playlist playlist;
    /**
     * Set to false in onCreate and consumed, like autoPlayTrack, by whichever of
     * onServiceConnected or refreshTrackList runs when both the playlist and the service exist.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It takes
     * precedence over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int orientation = -1;
    private AdViewHolder activeFetch;

    /**
     * Feature switches: the first four gate the ringtone, notification, alarm and share entries of
     * the track context menu, and shareActionEnabled gates the share item of the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Whether the track resource arrays describe an expandable playlist; it decides between
     * loading through the manager and building the list in place, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true the options menu keeps the refresh item; saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that refresh progress was asked for before the menu item existed, so
     * onCreateOptionsMenu can expand the action view once the item is created.
     */
    private boolean progressActive;

    /**
     * Null until the options menu keeps a refresh item; showRefreshItem and hideRefreshItem only
     * touch the action view when it is set.
     */
    private MenuItem refreshMenuItem;

    /**
     * Flipped on every blinker tick; it starts false, so the first tick hides the current time and
     * the second shows it again.
     */
    private boolean blinkVisible = false;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick alternates the current time label between visible and invisible; nothing
            // happens while the label has not been looked up yet. stopBlinking is what leaves it
            // visible afterwards.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Local broadcast manager shared by onStart and onStop to register and unregister the three
     * receivers; it must be set in onCreate before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The running cache reconciliation task; onStop cancels it and drops the reference so a result
     * cannot arrive for a stopped activity.
     */
    private CacheSyncTask activeCacheTask;

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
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
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the activity
     * playlist and is pushed to the service, a missing file triggers expansion, and an expansion
     * error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or is holding one equivalent to the old list, so the service is switched to the
                // new list only when it was not busy with another playlist.
                boolean match = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the playlist is replaced, because
                // getEffectiveRepeatMode and getEffectiveShuffleMode can fall back to the
                // playlist's own modes, and the new list must inherit the current ones rather than
                // whatever it carried.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                Playlist newList = Audio272149_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // The service is synchronized first so syncServicePlaylist can carry the
                    // current track index over, and only then is the adapter given the new list.
                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    // A freshly loaded list is written back through the manager; the expanded
                    // branch below skips this because its request already asked to save after
                    // expanding.
                    savePlaylistFile();
                    // Uses the match value taken from the old playlist, so this only fires when
                    // the service held no list or an equivalent one.
                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updateSeekBar();

                    // A paused service keeps its paused time blinking after the list is swapped,
                    // as long as it is playing this activity's list.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused
                                && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist file could be loaded, so the list is rebuilt from the resource
                // arrays, which also shows refresh progress.
                expandPlaylist();
            } else if ("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, without saving again and followed by hiding
                // the refresh progress that expandPlaylist started.
                boolean match = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                Playlist newList = Audio272149_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    updateShuffleIcon(getEffectiveShuffleMode());
                    updateRepeatIcon(getEffectiveRepeatMode());

                    if (match) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.obviZo.Audio272149.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for a name that is not one, so the manager must send
                // exact names. Only ERROR_EXPANDING has an effect, stopping the refresh progress.
                String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Present for cache service broadcasts; onReceive does nothing.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Turns the audio service's broadcasts into control bar updates: playback state changes, seek
     * position ticks, now-playing text and error messages. Every broadcast is dropped while the
     * service is playing a different playlist than this activity's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that don't concern this activity's playlist
            if (!isPlayingPlaylist()) {
                return;
            }

            // STATE_CHANGED carries a PlaybackState constant name; Enum.valueOf throws
            // NullPointerException if the STATE extra is missing and IllegalArgumentException for
            // an unknown name.
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the pause button and resets progress to zero, so a new track
                    // does not briefly show the previous track's position.
                    case Preparing: {
                        // Display the track title or loading title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // The title is blanked only when it holds something other than the
                            // no_track text; a title already showing no_track is left as it is.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the current time; every
                    // other handled state calls stopBlinking or leaves the blinker alone.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Update list item state icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each row shows a per-track state icon, so the whole list is redrawn after any
                // state change; recyclerView is assumed to be set, which onCreate does.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // updateSeekBar takes from the service's duration, so it is applied directly and
                // also formatted for the time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text falls back to no_track. A non-empty text arriving while
                // the service is stopped becomes an empty title unless the title shows no_track,
                // matching the clearing done for the Stopped state: with statusText "Song A", a
                // stopped service and incoming "Song A", the title becomes empty.
                String nowPlaying = intent.getStringExtra(
                        "com.obviZo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                // A service error message replaces the track title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for each playlist track with the files on disk and
     * with current playback, off the main thread. The activity field must be set before execute
     * because doInBackground reads everything through it; the result is a Boolean telling
     * onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272149 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when there is no playlist or cache service, or when no entry was
            // updated, so onPostExecute then skips the redraw.
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // When caching is not allowed, every cached file is treated as absent below, so
                // pinned entries lose their flag and downloaded ones go back to NONE.
                boolean isReady = NetworkState.isCacheAllowed();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Identify the item currently playing
                    boolean playing = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is used
                    // instead of the service's current item, and the playing flag also keeps the
                    // current-item branch below from running.
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = playlist.size();
                    // The loop checks isCancelled on every step, so cancelling from onStop stops
                    // it between items rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        // Get the item
                        AudioItem item = playlist.getItem(i);
                        // Null entries are skipped without touching the cache.
                        if (item == null) {
                            continue;
                        }

                        String currentUrl = item.url;
                        // Matches this playlist entry against the service's current item; used
                        // both to stop stale PLAYING or STREAMING entries and to set the state of
                        // the current one.
                        boolean isCurrentItem = item.isSame(currentItem);

                        // Is there a corresponding cache item for this entry?
                        if (activity.cacheService.isDownloaded(currentUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(currentUrl);

                            // Update the cache state
                            if (cacheItem.pinned) {
                                // A pinned entry whose file is missing, or whose cache use is not
                                // allowed, has its flag cleared.
                                if (!(isReady && activity.cachedFileExists(cacheItem.fileName))) {
                                    // No local file present
                                    activity.cacheService.setFlag(currentUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // An unpinned downloaded entry gets its flag set when the file
                                // exists and is reset to NONE otherwise; both outcomes count as a
                                // change.
                                if (isReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Local file is present
                                    activity.cacheService.setFlag(currentUrl, true);
                                } else {
                                    activity.cacheService.setStatus(
                                        currentUrl, CacheItem.CacheState.NONE);
                                }

                                changed = true;
                            }

                            // The state checked here comes from the cache item fetched before the
                            // updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Start downloading the item if it's still queued
                                if (item.isRemote() && !item.streamType.isLive()) {
                                    // Queued entries start downloading only when downloads are
                                    // allowed and the item is remote and not a live stream; live
                                    // streams have no file to fetch.
                                    activity.cacheService.downloadIfAbsent(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !isCurrentItem)) {
                                // Mark the item as stopped if it is not the current item
                                activity.cacheService.setStatus(currentUrl, CacheItem.CacheState.STOPPED);
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current item of this playlist is marked STOPPED, so at
                                // most the current item keeps a playing state.
                                changed = true;
                            }
                        }

                        // Is this the current item?
                        if (playing && isCurrentItem) {
                            // The current item gets STREAMING or PLAYING depending on how the
                            // service is producing audio, or PAUSED; a service in any other state
                            // leaves the entry's status unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(
                                        currentUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(
                                        currentUrl, CacheItem.CacheState.PLAYING);
                                }

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(
                                    currentUrl, CacheItem.CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service there is no playback state to mirror, so only the
                    // file checks run; the continue statements skip the change flag when nothing
                    // was updated.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String currentUrl = item.url;
                        if (activity.cacheService.isDownloaded(currentUrl)) {
                            CacheItem cacheItem = activity.cacheService.getItem(currentUrl);
                            if (cacheItem.pinned) {
                                if (isReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(currentUrl, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isReady && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setFlag(currentUrl, true);
                                } else {
                                    activity.cacheService.setStatus(currentUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // Autoboxed into a Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the cast matches the Boolean returned by doInBackground.
            Boolean changed = (Boolean) result;

            // A cancelled task does not redraw, since onStop may already have cleared the
            // activity's state.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * No cleanup is needed on cancellation.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Receives the audio service. On connection it refreshes the control bar, reconciles the
     * activity playlist with the one the service already holds, and performs any pending autoplay
     * request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through binder.service.get(); the code below treats a
            // null result as having no service.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons from the newly available service before
            // the playlists are reconciled.
            updateSeekBar();
            // A paused service playing this list resumes the blinking of the paused time.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused
                        && blinker != null) {
                    blinker.start();
                }
            }

            // Update the playlist in the service
            if (playlist != null && audioService != null) {
                // Three cases: an empty or missing service playlist is replaced by ours without
                // autoplay; an equivalent list already in the service becomes our playlist
                // instance and the adapter is repointed to it; a different non-empty list is left
                // untouched.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    // Load the playlist into the service
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        // Adopting the service's instance means both sides share the same object,
                        // including its current index and shuffle order, and isPlayingPlaylist
                        // keeps matching.
                        playlist = oldPlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        // Make this the new playlist in the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter holds its own reference to the playlist, so it must be
                        // switched to the adopted instance as well.
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }

                // A pending autoplay request is served here when the service connects after the
                // playlist exists; an explicit track wins over the generic request, which plays
                // the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The effective modes may now come from the service, so both icons are refreshed.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, tells it which cache files to use, and starts a new
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;

            // Tell the cache service which files to use
            cacheService.setCurrentFile("audio_cache.dat");
            // Called after setCurrentFile, with the activity-specific cache file name.
            cacheService.mergeAndDelete("Audio272149_cache.dat");

            // A new task is created on each connection because an AsyncTask can only be executed
            // once; the activity field is set before execute since doInBackground reads everything
            // through it.
            activeCacheTask = new CacheSyncTask();
            activeCacheTask.activity = Audio272149.this;
            activeCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Besides clearing the bound flag, the active ad fetch reference is dropped.
            activeFetch = null;
        }
    };

    /**
     * Builds the control bar and list, restores saved dialog and title state, and chooses how the
     * playlist is produced: through the playlist manager for expandable lists, directly from
     * resource arrays otherwise, or by waiting for a manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed by onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title is set from the activity's title string resource.
        int resourceId = R.string.Audio272149_activity_title;
        setToolbarTitle(resourceId);

        // The control bar is inflated from a ViewStub; the stub is only found on the first
        // inflation of this layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id from its own root instead of taking one
            // from the stub.
            stub.setInflatedId(android.view.View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get references to all of the controls
        if (playButton == null) {
            // All control buttons route their clicks to onClick in this activity.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is dereferenced without a check, so the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; the -1 sentinel is set on the field.
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the keys must match that method exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key is used as it stands in both places.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a track info request was in progress, so the track info
            // state counts as showing and the playlist is loaded with a max age of 0 below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // Defaults to 0 when the dialog was not showing at save time, since the scroll offset
            // is only written while it was.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown right away, before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags are overwritten below only on a fresh start while the manager is
            // busy.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent asks for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation; only autoPlayTrack can come from the intent.
        autoPlayPending = false;

        // When the manager is neither loading nor expanding, this activity decides where the
        // playlist comes from; otherwise it waits for the manager's broadcasts.
        if (!Audio272149_PlaylistManager.isLoadingOrExpanding(this)) {
            // Initialize the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272149_track_types,
                    R.array.Audio272149_track_files);
            // Expandable lists are read from the playlist file through the manager, and the
            // refresh item is enabled so the user can expand again.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the playlist file through the PlaylistManager
                long maxAge;
                // With track info showing, the max age is 0; otherwise it is 86400000
                // milliseconds, which is 24 hours, passed as the manager's MAX_AGE_MILLISECS
                // extra.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }

                loadPlaylist(maxAge);
            } else {
                // Create a new playlist based on the resource arrays
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Same id that expandPlaylist gives its list, so both ways of building this
                // activity's playlist share one id.
                playlistBuilder.id = "Audio272149/playlist_33";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio272149_track_files,
                        R.array.Audio272149_track_titles,
                        R.array.Audio272149_track_descriptions,
                        R.array.Audio272149_track_types);
                // The builder's modes come from getEffectiveShuffleMode and
                // getEffectiveRepeatMode, so saved preferences apply to the new list.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // After build the list is shown immediately, since no manager broadcast will
                // follow in this branch.
                playlist = resourceBuilder.build();

                // Display the loaded playlist
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable and refresh flags are
            // computed here; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272149_track_types,
                        R.array.Audio272149_track_files);
                refreshNeeded = playlistExpandable;
            }
            // While the manager is expanding, refresh progress is shown so it matches the work in
            // flight.
            if (Audio272149_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout must exist for AdManager to place the ad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The window manager service is cast without a check; only a null display is guarded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            orientation = display.getRotation();
        }

        // -1 makes applyTheme take the icon color from the toolbar theme.
        applyTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the dialog, title and refresh state that onCreate restores; the keys must stay
        // identical on both sides.
        super.onSaveInstanceState(outState);

        // A pending track info request is saved so the restored activity treats the track info as
        // showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Null strings are allowed; onPrepareDialog hides the matching section for null or empty
        // values.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved with the progress flag so a refresh that began before recreation still shows
        // progress afterwards.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds both services, registers the three local receivers, and refreshes the control bar;
        // onStop reverses each of these.
        super.onStart();

        // Reload preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the audio service
        if (!serviceBound && !bindRequested) {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again, and so onStop unbinds a bind still in progress.
            bindRequested = true;
            Intent audioIntent = new Intent("com.obviZo.audio.action.START",
                    null, this, AudioService.class);

            // The player type extra is always 0 here, as in the play intents elsewhere.
            audioIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bind result; a refused bind leaves it false so the next onStart
            // retries.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered once per start, and onStop sets the field
            // back to null so the next start registers a fresh one.
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272149.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272149.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the audio service connects this shows the idle state: disabled seek bar, 0:00
        // times and the no_track title.
        updateSeekBar();
    }

    /**
     * Updates the seek bar and the button states as necessary.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop sets seekBar to null; without a seek bar the
        // method leaves every other control untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Everything except the idle reset requires the service to be playing this activity's
        // list.
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                // The seek bar range is the track duration in the service's units, so positions
                // from broadcasts can be applied directly.
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached, no title is set, or the title shows no_track.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String time;
                // A position of -1 means no position is known, shown as progress 0 and "0:00"; the
                // duration below uses the same rule.
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }

                setCurrentTimeText(time);

                int totalTime = audioService.getDuration();
                if (totalTime != -1) {
                    time = TimeFormatter.format(totalTime);
                } else {
                    time = "0:00";
                }

                setTotalTimeText(time);

                // While playing, progressUpdater is posted one second later and keeps reposting
                // itself until playback stops.
                if (audioService.isPlaying()) {
                    final int REFRESH_TIME = 1000;
                    seekBar.postDelayed(progressUpdater, REFRESH_TIME);
                }
            } else {
                // A track that is not prepared yet shows zero progress and keeps the previous time
                // labels.
                seekBar.setProgress(0);
            }
            // Set up the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // The listener is replaced on every call. Only user drags act: the service is
                // asked to seek only when it plays this list, while the time label follows the
                // drag in any case.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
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

            // Set the initial state of the play / pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // Idle state when there is no service or it plays another list: nothing can be seeked,
            // both times read 0:00, the title shows no_track, blinking stops and the rows are
            // redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Set the initial state of the play / pause buttons
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service's position once a second while it plays; it stops reposting once playback
     * stops, and updateSeekBar posts it again later.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops silently when the service or seek bar has gone, which also ends the repost
            // chain.
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // An unknown position of -1 is shown as "0:00".
            int position = audioService.getCurrentPosition();
            String time;
            if (position != -1) {
                seekBar.setProgress(position);
                time = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(position);
                time = "0:00";
            }

            setCurrentTimeText(time);

            // Keep updating while the track is playing
            if (audioService.isPlaying()) {
                // Each run schedules the next one, one second later.
                final int REFRESH_TIME = 1000;
                seekBar.postDelayed(progressUpdater, REFRESH_TIME);
            }
        }
    };

    @Override
    public void onStop() {
        // Saves the playlist, cancels the cache task, unbinds both services and unregisters the
        // receivers, so nothing runs for the activity while it is stopped.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio272149_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding; an expansion started by
            // expandPlaylist already asks to save afterwards.
            savePlaylistFile();
        }

        // Cancel the cache update task
        if (activeCacheTask != null) {
            activeCacheTask.cancel(true);
            activeCacheTask = null;
        }

        // Unbinds when connected or when a bind is still pending, then clears both flags so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Uses the flag set from bindService's return value, so only an accepted bind is undone.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is set to null so onStart registers a fresh one.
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

        // These views are looked up again on their next use; the seek bar lookup happens in
        // updateSeekBar.
        titleView = null;
        seekBar = null;
        // Collapses any refresh progress, since the manager's broadcasts will not reach this
        // activity while its receiver is unregistered.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running track info task is cancelled so it cannot update the dialogs of a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // The service reference is dropped here, not in onStop, and the blinker is stopped so its
        // runnable stops touching the time label.
        pendingItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position in the list
        saveScrollPosition();

        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state before delegating to the
        // superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On restart an expandable list is refreshed according to the manager's status: EXPANDED
        // starts another expansion, SAVED reloads the file; any other status does nothing.
        super.onRestart();

        // Update the playlist as requested
        if (playlistExpandable) {
            // Called only for expandable playlists.
            AdManager.reset();

            PlaylistStatus status = Audio272149_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Same 86400000 millisecond (24 hour) max age that onCreate uses when no track
                // info is showing.
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 shows progress while it is fetched; other ids go
        // to the superclass.
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a saved state
                                // after closing does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                // Indeterminate because the fetch reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Cancelling the progress dialog also cancels the fetch and forgets
                            // the pending item; removeDialog drops the managed dialog so a later
                            // showDialog(3) builds a new one.
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing: dialog 2 copies the trackInfo fields into the view, and dialog
        // 3 starts the fetch for pendingItem.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Does nothing unless the dialog is meant to be showing and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                        String title = getString(R.string.track_has_no_title);
                        textView.setText(title);
                    } else {
                        textView.setText(trackInfoTitle);
                    }
                }

                // Each optional section is a heading, a line and a text; all three are shown with
                // the text when the field is non-empty and all are hidden otherwise. Album, year,
                // trackInfoShoutcast and description follow the same pattern.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same rule for the album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same rule for the year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same rule for trackInfoShoutcast, which showTrackInfo fills with stream
                // statistics for live streams.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Same rule for the description, plus restoring the saved scroll offset.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling straight away would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingItem is set by the Track Info context menu entry before showDialog(3) or
            // restored from saved state.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // A live stream is fetched only when its URL differs from lastBadHtml; for the
                    // URL recorded there, the dialog is shown right away with TrackInfo2.empty(),
                    // giving just the item's title and description.
                    if (hasNewBadHtml(item.url)) {
                        pendingItem = item;
                        // The listener is built from this activity and the item and handed to the
                        // metadata task.
                        Audio272149$16 listener = new Audio272149$16(this, item);

                        MetadataTask2 task = new MetadataTask2(listener);
                        infoTask = task;
                        task.execute(new String[] {item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = item;

                    // Both non-live paths share one listener, built from this activity and the
                    // item.
                    Audio272149$17 listener = new Audio272149$17(this, item);

                    // Asset tracks are read through an AssetFileDescriptor; other tracks go to
                    // MetadataTask with their URL.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String filePath = item.url;
                            // An asset path is prefixed with the playlist folder when one is set:
                            // folder "music" and url "a.mp3" open "music/a.mp3".
                            String subDir = playlist != null ? playlist.folder : null;
                            if (subDir != null && !"".equals(subDir)) {
                                filePath = subDir + "/" + filePath;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] {descriptor});
                        } catch (IOException e) {
                            // The asset could not be opened, so the request state is cleared and
                            // the item's own title and description are shown instead.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            // The handler posts the fallback so it runs after onPrepareDialog
                            // returns.
                            if (handler != null) {
                                handler.post(new Audio272149$18(this, item));
                            }
                        }
                    } else {
                        // Other tracks are fetched by URL; infoTask is kept so cancelling the
                        // dialog or destroying the activity can stop it.
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[] {item.url});
                    }
                }
            } else {
                // With no item to fetch the progress dialog is removed; the removal is posted so
                // it happens after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns true if the given address is not the last one recorded as bad.
     * @param html the address to check.
     * @return true if the address is not null and differs from the recorded one.
     */
    private boolean hasNewBadHtml(String html) {
        return html != null && !(html.equals(lastBadHtml));
    }

    /**
     * Second step of setting a sound, run once write settings access is present: checks external
     * storage write permission and either calls setAsSound, explains and asks, or asks directly.
     * The second argument carries the selected track position, which becomes setAsSound's track.
     */
    private void handleSetSoundPermission(int requestCode, int type) {
            // Kept so the permission result, which only carries the request code, can still find
            // the track.
            pendingRequestCode = requestCode;
            pendingSoundType = type;

            int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without storage permission, an explanation is shown first when Android says a
            // rationale should be shown; otherwise the request goes straight to the system.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The same listener serves both buttons of the confirm dialog; only the
                    // positive one continues to the permission request.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio272149.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingSoundType = -1;
                                    break;
                            }
                        }
                    };

                    // Dismissing the explanation without a button forgets the pending request too.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    };

                    int resourceId = R.string.file_save_permission_request;
                    showConfirmDialog(getString(resourceId), listener, cancelListener);
                } else {
                    // The request code is the menu group, so onRequestPermissionsResult can map it
                    // to a sound type.
                    ActivityCompat.requestPermissions(this,
                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            requestCode);
                }
            } else {
                // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4, the values
                // getSoundTypeName accepts: the alarm entry (group 3) on track 5 becomes
                // setAsSound(5, 4).
                switch (requestCode) {
                    case 1:
                        setAsSound(type, 1);
                        break;
                    case 2:
                        setAsSound(type, 2);
                        break;
                    case 3:
                        setAsSound(type, 4);
                        break;
                    default:
                        break;
                }

                // The request is complete, so the pending pair is cleared.
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Applies the same code to type mapping as handleSetSoundPermission, using the stored
        // track; a denial or an empty result array sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
            } break;

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
            } break;

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes passed on to the superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    private void handleWriteSettingsPermission(int requestCode, int type) {
        // First step of setting a sound on devices that lack write settings access: the pending
        // pair survives the trip to the system settings screen and is read back in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // OK opens the system screen for this package's write settings access; its
                        // result returns through onActivityResult with SETTINGS_REQUEST_CODE.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                    } break;

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    } break;

                    default: {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    } break;
                }
            }
        };

        // Dismissing the explanation forgets the pending request.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        int resourceId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(resourceId), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by the button value;
        // cancelListener covers dismissal without a button.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings screen result is handled here; the result code is ignored and access
        // is checked again with canWriteSettings.
        switch (requestCode) {
            case SETTINGS_REQUEST_CODE: {
                // Handle the settings permission action that brought us here
                boolean canWrite = canWriteSettings();
                if (canWrite == true) {
                    // With access granted, the pending request continues to the storage permission
                    // step.
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        handleSetSoundPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    // Forget the pending request
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            }
        }

        // The superclass receives every result, including the settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu is then trimmed: share is pinned as an action or removed, and refresh
        // is kept only when refreshNeeded is true.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // A refresh that asked for progress before the menu existed is shown now that the item is
        // available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        } else {
            // With no refresh item, showRefreshItem only records the flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Checks parent reachability through the shared parentChecker.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the effective modes; every shuffle mode other than
        // SEQUENTIAL checks the "on" entry, and any repeat mode without its own entry checks
        // "off".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getEffectiveShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    default: break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids are handled here; unhandled items and the shuffle items, which leave handled
        // false, also reach the superclass.
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through startService with the service's stop action, not a
                    // direct call.
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // Left false, so the superclass also receives the selection.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            // Repeat changes require a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }

                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.share: {
                // The share text starts empty and falls back to the app name when nothing better
                // is found.
                String trackDesc = "";
                // With a prepared service, the text uses its now-playing title, skipped when empty
                // or equal to no_track, and the current item's URL appended after a space outside
                // the formatted string; otherwise describeItem formats the playlist's current
                // item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackDesc = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (trackDesc.length() > 0) {
                            trackDesc += " ";
                        }

                        trackDesc += item2.url;
                    }
                } else if (playlist != null) {
                    // -1 means the playlist has no current track, leaving the text empty.
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackDesc = describeItem(currentItem);
                    }
                }

                if (trackDesc.length() == 0) {
                    trackDesc = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Shared as plain text through the system chooser of ACTION_SEND handlers.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                startActivity(intent);

                handled = true;
                break;
            }

            // Saves the scroll position before asking the manager to rebuild the list, so
            // refreshTrackList can restore it when the expanded list arrives.
            case R.id.refresh: {
                saveScrollPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resourceId = R.string.Audio272149_activity_title;
        return getString(resourceId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_" + "event";
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int activeIconColor) {
        // -1 means no toolbar color; the icon colors are still reapplied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Passes the icon color on; -1 makes applyTheme use the toolbar theme's default.
        applyTheme(activeIconColor);
    }

    private void applyTheme(int activeIconColor) {
        // The active color is the toolbar theme's primary text color unless a specific icon color
        // is given; the inactive color is then derived from it through getSecondaryColor.
        if (activeIconColor == -1) {
            // Determine the default active icon color
            int themeResourceId = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            // When the theme attribute is not found, activeColor keeps its previous value.
            if (themeResourceId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResourceId));
            }
        } else {
            // Use the specified color
            activeColor = activeIconColor;
        }

        // Set the inactive color to the same as the active for now
        inactiveColor = activeColor;

        // Determine the default inactive icon color
        int themeResourceId = ThemeUtils.getResourceId(this,
                R.attr.toolbar_theme);
        // Without a toolbar theme the inactive color stays equal to the active one.
        if (themeResourceId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeResourceId), activeColor);
        }

        // Set the control colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; updateShuffleIcon and updateRepeatIcon
        // recolor them for the current mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        // playTrack does nothing visible until the audio service is bound.
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Entries encode the action in the group id and the track position in the item id;
        // onContextItemSelected reads both back. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add the Track Info menu item
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // Adds the per-track entries, whose groups onContextItemSelected handles from 11
                // to 19.
                PlaylistAdapter.addTrackItems(menu, item, position);
            } else {
                // A null item at a valid position still gets the generic title and the sound and
                // share entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is added only when isNotPhone returns true, which happens
                // when there is no TelephonyManager or its phone type is not PHONE_TYPE_NONE.
                if (isNotPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every handled group returns true even when its action found nothing to do; unknown
        // groups and id -1 go to the superclass.
        boolean consumed = false;
        boolean callSuper = false;

        // Set only by the download-and-play and play entries, which then trigger the analytics
        // calls.
        boolean match = false;
        int id = item.getItemId();
        // The item id is the track position; -1 means no position was attached.
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Set the selected item as the ringtone
                    if (ringtoneEnabled) {
                        // Sound entries check write settings access first; without it the user is
                        // sent to the system settings screen, and the storage permission step
                        // follows on return. The group number doubles as the request code.
                        if (canWriteSettings()) {
                            handleSetSoundPermission(1, id);
                        } else {
                            handleWriteSettingsPermission(1, id);
                        }
                    }

                    break;

                case 2:
                    // Set the selected item as the notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSetSoundPermission(2, id);
                        } else {
                            handleWriteSettingsPermission(2, id);
                        }
                    }

                    break;

                // Track info: the item is kept in pendingItem and the progress dialog starts the
                // fetch in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Show the track info dialog box
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 3:
                    // Set the selected item as the alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSetSoundPermission(3, id);
                        } else {
                            handleWriteSettingsPermission(3, id);
                        }
                    }

                    break;

                // Shares the chosen track's describeItem text, or the app name when that text is
                // empty; missing playlist or item gives an error toast instead.
                case 4: {
                    // Share the selected track
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String trackDesc = describeItem(audioItem);
                                if (trackDesc.length() == 0) {
                                    trackDesc = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                }

                // Downloads a remote, non-live track and plays it when the download completes, by
                // handing the cache service a PendingIntent that starts the play action on the
                // audio service.
                case 11:
                    // Download the selected track and play it afterwards
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.streamType.isLive()) {
                            // Two separate request codes from RequestCodes.next keep the play and
                            // load PendingIntents distinct from each other and from earlier ones.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent carries the track index, player type, playlist id,
                            // the manager's action prefix and, when set, the title.
                            Intent playIntent = new Intent("com.obviZo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272149_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.obviZo.extra.TITLE", title);
                            }
                            // A PendingIntent starting the manager's load of the playlist file
                            // travels inside the play intent.
                            Intent loadIntent = Audio272149_PlaylistManager.createLoadIntent(this,
                                    "Audio272149_playlist.json");
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes through a DOWNLOAD intent carrying the
                                // URL, the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obviZo.extra.FROM_URI",
                                            audioItem.url);
                                    cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(cacheIntent);
                                }
                                match = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;

                // Plain download of a remote, non-live track: downloadIfAbsent when bound,
                // otherwise a DOWNLOAD intent with autoplay off.
                case 12:
                    // Download the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null &&
                            audioItem.isRemote() && !audioItem.streamType.isLive()) {
                            if (cacheService != null) {
                                cacheService.downloadIfAbsent(audioItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                String currentUrl = audioItem.url;
                                cacheIntent.putExtra("com.obviZo.extra.FROM_URI", currentUrl);

                                cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                // Cancelling a download requires the bound cache service; there is no intent
                // fallback.
                case 13:
                    // Cancel the download of the selected track
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }

                    break;

                // Both play entries start the chosen track.
                case 14:
                case 15:
                    // Play the selected item
                    playTrack(id);
                    match = true;
                    break;

                // Pause and stop act only when the service is playing this activity's list and the
                // chosen track is its current one; other selections are consumed without effect.
                case 16:
                    // Pause playback by calling pause
                    if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(id))) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop playback of the file by calling stop
                    if (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(id))) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewinding the current track seeks the service to 0 and resets its cached
                // progress; for any other track only the cached progress is reset, which needs the
                // cache service.
                case 18:
                    // Rewind the selected track
                    if (audioService != null && playlist != null) {
                        // The list is redrawn only when something was reset.
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(id), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(id), 0);
                            changed = true;
                        }

                        // Update the UI
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case 19:
                    // Delete the selected file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (cacheService == null) {
                                // Delete the file
                                Intent intent = new Intent("com.obviZo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                cacheService.deleteCached(audioItem.url);
                            }
                        }
                    }

                    break;

                default:
                    callSuper = true;
                    break;
            }
        } else {
            callSuper = true;
        }

        // Handled groups report the item as consumed without calling the superclass.
        if (callSuper) {
            consumed = super.onContextItemSelected(item);
        } else {
            consumed = true;

            if (match) {
                // Notify Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        return consumed;
    }

    private boolean canWriteSettings() {
        boolean canWrite;

        // Android M introduced the user-granted write settings access checked by
        // Settings.System.canWrite; earlier versions count as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Older versions need no special permission
            canWrite = true;
        }

        return canWrite;
    }

    private boolean isNotPhone() {
        // Returns true when no TelephonyManager is available or its phone type is anything other
        // than PHONE_TYPE_NONE; the ringtone menu entry and setAsSound both depend on this result.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private String describeItem(AudioItem item) {
        // Builds the share text for an item: the title with whichever of artist, album and year
        // are present in parentheses, then the URL when shouldShareUrl allows it, all wrapped in
        // the listening_to string. Returns an empty string for a null item or one with neither
        // title nor URL.
        String detailedTitle = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                // Include artist, album and year in the track title if available.
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With title T, artist A and year Y but no album the text becomes "T (A, Y)"; with
                // only an album B it becomes "T (B)"; with none of them it is just "T".
                if (hasArtist || hasAlbum || hasYear) {
                    detailedTitle = item.title + " (";
                    if (hasArtist) {
                        detailedTitle += artist;
                        if (hasAlbum) {
                            detailedTitle += ", " + album;
                        }
                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        detailedTitle += album;
                        if (hasYear) {
                            detailedTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        detailedTitle += year;
                    }

                    detailedTitle += ")";
                } else {
                    detailedTitle = item.title;
                }

                // Here the URL is appended inside the formatted text, unlike the options-menu
                // share path which appends it outside.
                if (item.shouldShareUrl()) {
                    // Append the URL
                    if (detailedTitle.length() > 0) {
                        detailedTitle += " ";
                    }

                    detailedTitle += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // Use the raw URL
                detailedTitle = item.url;
            }
        }

        // An item without a title but with a URL is formatted as listening_to of the URL.
        String text = detailedTitle.length() == 0 ? "" : getString(R.string.listening_to, detailedTitle);
        return text;
    }

    private void setAsSound(int track, int type) {
        // Checks in order: external storage mounted, playlist present, valid index with a non-null
        // item, not a live stream, and for type 1 that isNotPhone returns true. The first failure
        // shows a toast; passing all starts SetRingtoneService with the item, playlist folder and
        // type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    // Live streams have no file that could become a sound.
                    if (item.streamType.isLive()) {
                        // Cannot do this with a live stream
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isNotPhone() && type == 1) {
                        // Cannot set a ringtone on a device without telephony
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the ringtone service to
                        // download and set the ringtone
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the whole item plus the playlist folder, which
                        // asset tracks need to locate the file.
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than 1, 2 or 4,
            // so callers must pass those values.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int type) {
        int resourceId;
        // Maps the sound type numbers used by setAsSound to their display names.
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private void playTrack(int position) {
        // The index is set on the playlist even when the service is not yet available.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is taken from the adapter at the same position; a null item or a missing
        // service leaves playback untouched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null) {
            // The activity's list is loaded into the service before the play action, so the
            // TRACK_INDEX extra refers to this list.
            if (audioService != null) {
                // Load the playlist into the service
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
                startService(intent);

                // Look up the title view again on the next update
                titleView = null;

                // Without a connection, the play intent is also used to bind, and
                // onServiceConnected updates the controls once it arrives; otherwise they are
                // refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is applied to the activity's list, which is reshuffled when turning shuffle on,
        // and to the service's list, which is reshuffled only when hasSameOrder reports a
        // different order than the activity's list or there is no activity list.
        if (playlist != null) {
            // Explicitly set our new shuffle mode
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (serviceList != null) {
            // Explicitly set the shuffle mode again
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !serviceList.hasSameOrder(playlist)) {
                    // Shuffle the list if necessary
                    serviceList.shuffle();
                }
            }
        }

        // Show the state in the icon in the control bar
        updateShuffleIcon(shuffleMode);

        // Persist the new shuffle mode
        SharedPreferences settings = getPrefs();
        // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads first, so the choice wins
        // over the playlist's own mode from then on.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // A null or empty message shows no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // Update the image on the icon
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            // SHUFFLE only changes the tint to the active color and keeps the current drawable;
            // every other mode resets the drawable and uses the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode is applied to the service and the activity's list independently, then stored
        // under REPEAT_MODE, which getSavedRepeatMode reads first.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Show the state in the icon in the control bar
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Update the image on the icon
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF and unknown modes use the plain repeat drawable in the inactive color; ONE_TRACK
            // switches to the repeat-one drawable and ALL_TRACKS uses the plain one, both in the
            // active color.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button appears only when playing and the service is playing this activity's
        // list; exactly one of the two buttons is visible after this call.
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Set the play button's visibility
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set the pause button's visibility
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;

        // True only when the service and the playlist both exist and isSamePlaylist matches them;
        // most control bar updates depend on this.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            isPlaying = true;
        }

        return isPlaying;
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when no title view exists, so saved state and the no_track
        // comparisons see the latest title.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily; unlike titleView, this reference is not cleared in onStop.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void loadPlaylist(long maxAge) {
        // Start the PlaylistManager service
        Intent intent = new Intent(
                "com.obviZo.Audio272149.PlaylistManager.action.LOAD",
                null, this, Audio272149_PlaylistManager.class);
        // The playlist file name and maximum age travel as extras; the outcome comes back through
        // the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts handled by the playlist receiver.
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272149_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showRefreshItem() {
        // When the menu item does not exist yet the flag stays true, and onCreateOptionsMenu
        // expands the item later; once expanded the flag is cleared.
        progressActive = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
    }

    private void hideRefreshItem() {
        // Clears the flag even without a menu item, so a later onCreateOptionsMenu does not show
        // stale progress.
        progressActive = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    private void expandPlaylist() {
        // Expand the original list
        Intent serviceIntent =
                new Intent("com.obviZo.Audio272149.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(),
                        Audio272149_PlaylistManager.class);

        // The list built here has the same id and current modes as onCreate's list but no tracks
        // added; it is handed to the manager as the current playlist before the EXPAND request.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio272149/playlist_33";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.ownerName = getClass().getName();
        Playlist oldPlaylist = playlistBuilder.build();

        // The manager's static current playlist slot is how the list reaches the service; the
        // intent only carries resource ids and the file name.
        Audio272149_PlaylistManager.setCurrentPlaylist(oldPlaylist);

        // Pass the track resource arrays and the playlist file name
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272149_track_files);
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272149_track_titles);
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272149_track_descriptions);
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272149_track_types);
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
                "Audio272149_playlist.json");

        // Also save the playlist after expanding
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The expand request asks the manager to save afterwards, which is why onStop skips its
        // own save while the manager is expanding.
        startService(serviceIntent);

        // Give visual feedback regarding the expansion and saving
        showRefreshItem();
    }

    private void savePlaylistFile() {
        // Save the current list
        Intent serviceIntent =
                new Intent("com.obviZo.Audio272149.PlaylistManager.action.SAVE",
                        null, this,
                        Audio272149_PlaylistManager.class);

        // Use the playlist file name
        serviceIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
                "Audio272149_playlist.json");

        // As with expansion, the playlist reaches the manager through its static slot, which must
        // be set before the SAVE request is started.
        Audio272149_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track
     * selected if the service was already playing from an equivalent list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // With a null service or list nothing happens. When the service holds no list the new one
        // is handed over directly.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getLock();
                // When the service already holds the activity's own instance, no index needs
                // carrying over and the new list is installed directly.
                if (serviceList != playlist) {
                    // A service playing an unrelated playlist is left alone entirely.
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // The service list's index is kept if it still points at the service's current
                    // item; otherwise the item is searched for in the new list, first as an item
                    // and then by URL. If index 3 no longer holds the playing item and the new
                    // list has it at 5, index 5 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // A file counts as present only with a bound cache service, a non-empty name, and a file
        // at the path the service builds for it.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // The saved preference wins; the playlist, then the service, then OFF are used only when
        // getSavedRepeatMode returns null, which it does only when getPrefs gives null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode mode = null;
        if (settings != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant; a missing key gives OFF. The shuffle lookup follows the same rule with
            // SEQUENTIAL.
            mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", defaultValue));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (settings != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", defaultValue));
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // Both modes are stored in this named private preferences file.
        return getSharedPreferences("com.obviZo.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void restoreScrollPosition() {
        // The list position is kept in the activity's own preferences, separate from the mode
        // preferences.
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state and current track index are stored next to the list
                    // position when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void refreshTrackList() {
        // Shows the current playlist, creating the adapter on first use with this activity as
        // click listener and context menu creator, then restores the list position and serves any
        // pending autoplay request.
        if (recyclerView == null) {
            return;
        }

        // Set the playlist adapter's playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272149));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved position in the list
        restoreScrollPosition();

        // Autoplay needs both the playlist and the service; otherwise the request waits for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // Autoplay if the intent asked for it
        if (autoPlayTrack >= 0) {
            // Autoplay starts only when the service is stopped, or paused on a different playlist,
            // so it never interrupts this list's paused playback; either way the request is used
            // up.
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() &&
                !match)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() ||
                (audioService.isPaused() &&
                !match)) {
                playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            // Stopping needs the time label to exist; once stopped, the label is forced visible
            // because the last tick may have hidden it.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Content of the track info dialog, filled by showTrackInfo and saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog, captured when saving and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * URL compared by hasNewBadHtml; a live stream with this URL is shown without fetching
     * metadata. Saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * True while dialog 2 should be shown; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the fetch ends,
     * fails or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * Request code that marks the return from the write settings screen in onActivityResult.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    private volatile boolean retainingInstance;

    /**
     * Completes a track info request: clears the task state, then on the main thread removes the
     * progress dialog, fills the trackInfo fields from the item and the fetched info, and shows
     * dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    // Identity comparison with TrackInfo2.empty() means no stream data, so only
                    // the item title is shown and trackInfoShoutcast is emptied.
                    if (info == null || info == TrackInfo2.empty()) {
                        title = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        title = item.title;
                        // A non-empty song title goes under the item title after a blank line:
                        // title "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title += newline + newline + info.getSongTitle();
                        }
                        StringBuilder shoutcastBuilder = new StringBuilder();
                        // Lines of stream statistics: online when streamStatus is non-zero, then
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastBuilder.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        shoutcastBuilder.append(newline).append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        shoutcastBuilder.append(newline).append(getString(R.string.metadata_peak_listeners,
                                info.peakListeners));
                        shoutcastBuilder.append(newline).append(getString(R.string.metadata_max_listeners,
                                info.maxListeners));
                        shoutcastBuilder.append(newline).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    }
                    // Artist, album and year are blanked, so their dialog sections are hidden; the
                    // description comes from the item and the scroll position starts at the top.
                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Handles the control bar buttons; pause and stop need the service, while previous and
        // next fall back to moving the playlist's index when the service is playing something
        // else.
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            // Play loads this activity's list into the service and starts the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() : 0;
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Notify Analytics
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as intents to the service class; without a bound service the
            // click does nothing.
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
            // When the service plays this list it steps tracks itself; otherwise only the
            // selection in the activity's list moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(shuffleMode, message);
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(shuffleMode, message);
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
            String message = null;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step stored and
            // announced with a toast.
            switch (repeatMode) {
                case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    setRepeatMode(newRepeatMode, message);
                    break;

                case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    setRepeatMode(newRepeatMode, message);
                    break;

                case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    setRepeatMode(newRepeatMode, message);
                    break;

                default:
                    break;
            }
        }
    }
}
