/*
 * Runs a playlist screen whose audio controls, seek bar and track list mirror a bound playback
 * service. It also binds a download cache service and sends actions to a playlist manager service.
 * The screen's playlist is either built straight from resource arrays in onCreate or loaded and
 * expanded by the playlist manager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. The `playlist`, `audioService` and `audioCacheService` fields are
 * shared by every handler: the two ServiceConnection callbacks fill the service references, and
 * onStop drops both bindings and the three receivers that onStart registers. Each row's context
 * menu routes by group id to playback, download, share, track-info dialogs and a two-step
 * permission flow for setting ringtones, notification sounds and alarms.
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
 * Serves as the click listener for its own control buttons and as the row click handler and
 * context-menu builder for PlaylistAdapter; refreshList passes `this` for all three roles when it
 * creates the adapter.
 */
public class Audio272167 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;

    /**
     * setRingtone refuses to hand a track to SetRingtoneService unless this reports the external
     * storage state as MEDIA_MOUNTED; any other state, such as read-only or removed, counts as
     * unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Lower-cases the fixed word and adds a suffix, so the result is always "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Registered in onStart for the five playback broadcast actions and unregistered in onStop, so
     * it only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Drops every broadcast unless the service holds the same playlist as this screen, so
            // events for a playlist started from another screen don't move these controls.
            if (!isCurrentPlaylistLoaded()) return;

            // The state extra carries an enum constant name; valueOf throws
            // IllegalArgumentException for an unknown name and NullPointerException when the extra
            // is missing.
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    // Stopped resets the seek bar and time to zero, shows the play button and
                    // stops blinking; the title is blanked only when a title is set and it isn't
                    // already the "no track" text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;
                    // Preparing shows the service's now-playing text at once and zeroes the
                    // progress, so the previous track's position is not left on screen while the
                    // new one loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button here, because the guard at the top
                        // has already confirmed the service holds this playlist.
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackUi re-reads duration and position from the service and
                    // schedules progressUpdater, which then keeps the seek bar moving once a
                    // second.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // A paused track shows the play button and makes the elapsed time blink until
                    // another state arrives and calls resetBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Each state change redraws every row so the per-track play, pause and cache icons
                // in the adapter match the new state; recyclerView is created in onCreate, before
                // onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                String positionText;
                // Position updates need the seek bar; after onStop clears it, updates are dropped
                // until refreshPlaybackUi looks the bar up again. The position is in the same unit
                // as the duration used for setMax.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                    setCurrentTimeText(positionText);
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows "no track"; a non-empty text is still blanked
                // when the service is stopped and a real title is showing, matching what the
                // Stopped branch does.
                String nowPlayingText = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                String playbackStatus;
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    playbackStatus = nowPlayingText;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        playbackStatus = "";
                    }
                } else {
                    playbackStatus = getString(R.string.no_track);
                }
                setTrackTitle(playbackStatus);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                // A missing error message leaves the current title unchanged; a present one
                // replaces it in the title area.
                String errorMessage = null;
                errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error broadcasts; both branches take
     * no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.obviZo.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles each cached track's record with the file
     * on disk and with the playback service's state, then redraws the list if any record changed.
     * cacheConnection creates and starts it once the cache service connects, and onStop cancels
     * it. It reads the activity's playlist and service fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute(), since doInBackground dereferences it without a null
         * check.
         */
        Audio272167 activity;

        /**
         * Nothing to undo on cancel: the loop stops at the next isCancelled check, and record
         * updates already made stay in the cache service.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Returns a Boolean that is true when at least one cache record was changed; false when
         * there was no playlist, no cache service, or nothing needed changing.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            String url;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            boolean wifiOnly;
            boolean downloadAllowed;
            boolean playThis = false;
            boolean isCurrentItem = false;
            AudioItem currentAudioItem = null;
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            // With no playlist or no bound cache service the pass does nothing and reports no
            // change.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                // nothing to sync
            }
            else {
                // Both network flags are read once per pass: the first decides whether cached
                // files are looked up on disk at all, the second whether QUEUED tracks are
                // downloaded now.
                wifiOnly = NetworkState.isCacheAllowed();
                downloadAllowed = NetworkState.isDownloadAllowed();

                // Two loops: with a playback service bound, the pass also resets stale playing
                // states and copies the live state onto the current track; without one, only the
                // pin and file checks run.
                if (activity.audioService != null) {
                    // When the service holds a different playlist, currentAudioItem becomes
                    // AudioItem.empty(). matchesTrack is then false for every row, so no row here
                    // counts as the current track.
                    playThis = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (playThis)
                        currentAudioItem = activity.audioService.getCurrentItem();
                    else
                        currentAudioItem = AudioItem.empty();
                    // The size is read once, and the loop ends early when the task is cancelled,
                    // so a long playlist stops promptly when onStop cancels the task.
                    int playlistSize = currentPlaylist.size();
                    for (int trackIndex = 0;
                         trackIndex < playlistSize && !isCancelled();
                         ++trackIndex) {
                        // Null entries are skipped; each remaining track is compared with the
                        // service's current item to decide whether its state should follow the
                        // service.
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            url = audioItem.url;
                            isCurrentItem = audioItem.isSame(currentAudioItem);
                            // Only tracks that the cache service reports as downloaded get the pin
                            // and file checks; other tracks go straight to the service-state sync
                            // below.
                            if (activity.audioCacheService.isDownloaded(url)) {
                                // check for missing files
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A pinned track keeps its pin only when isCacheAllowed was true,
                                // its record has a non-empty file name, and a file exists at
                                // getFilePath for that name; in every other case the pin is
                                // cleared. Example: a pinned track whose file was deleted gets
                                // setFlag(url, false) and changed becomes true.
                                if (cacheItem.pinned) {
                                    boolean fileFound = false;
                                    if (wifiOnly) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    // An unpinned DOWNLOADED record is always rewritten: if its
                                    // file is found it is pinned, otherwise its status drops to
                                    // NONE, and in both cases changed is set.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (wifiOnly) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File cacheFile = new File(filePath);
                                                if (cacheFile.exists()) {
                                                    fileFound = true;
                                                }
                                            }
                                        }
                                        if (!fileFound) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            // keep it because it's downloaded
                                            activity.audioCacheService.setFlag(url, true);
                                        }
                                        changed = true;
                                    }
                                }
                                // check for queued items
                                cacheState = cacheItem.state;
                                // The state tested here comes from the record fetched before the
                                // pin and file checks. QUEUED tracks are downloaded only when
                                // downloads are allowed and the track is remote and not a live
                                // stream; downloadIfAbsent leaves tracks that already have a file.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    // download queued items if download is allowed
                                    if (audioItem.isRemote() && !audioItem.streamType.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(audioItem.url);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // reset playing items
                                    if (!playThis || !isCurrentItem) {
                                        // A PLAYING or STREAMING record left on any track other
                                        // than the service's current item in this playlist is
                                        // reset to STOPPED, so rows from an earlier session don't
                                        // keep showing a play state.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // sync states with audio service
                            if (playThis && isCurrentItem) {
                                // For the current track of this playlist, the record mirrors the
                                // service: STREAMING or PLAYING while playing, PAUSED while
                                // paused; a stopped service leaves the record as it is. This runs
                                // whether or not the track is downloaded.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service there is no current item to compare against, so
                    // this loop only applies the same pin and file checks as above.
                    int playlistSize = currentPlaylist.size();
                    for (int trackIndex = 0;
                         trackIndex < playlistSize && !isCancelled();
                         ++trackIndex) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            url = audioItem.url;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                // get rid of 'keep' flag for missing files
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    boolean fileFound = false;
                                    if (wifiOnly) {
                                        if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            File cacheFile = new File(filePath);
                                            if (cacheFile.exists()) {
                                                fileFound = true;
                                            }
                                        }
                                    }
                                    if (!fileFound) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileFound = false;
                                        if (wifiOnly) {
                                            if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                                String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                                File cacheFile = new File(filePath);
                                                if (cacheFile.exists()) {
                                                    fileFound = true;
                                                }
                                            }
                                        }
                                        if (!fileFound) {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        else {
                                            // keep it because it's downloaded
                                            activity.audioCacheService.setFlag(url, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is autoboxed into the Object result that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast is always valid because doInBackground returns only the boolean `changed`.
            Boolean changed = (Boolean)result;

            // A cancelled task must not touch the list; onStop may already have cleared the
            // activity's views.
            if (isCancelled()) return;

            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results; it is registered in onStart for loaded, not-loaded,
     * saved, expanded and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist playlist2;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                // Defaults to true, so when no service is bound or the service has no playlist,
                // the new playlist is treated as the one the service should hold.
                boolean playlistSame = true;

                // Compares the service's playlist with the screen's old playlist before the field
                // is replaced below; after the swap the comparison would be against the new copy.
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playlistSame = audioPlaylist.isSamePlaylist(playlist);
                    }
                }
                // Modes are taken from the saved preferences and applied to the loaded playlist,
                // so the user's stored repeat and shuffle settings win over whatever the loaded
                // file contains.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager keeps the playlist it loaded in a static slot; a null result means
                // nothing was loaded and the screen keeps its current playlist.
                playlist2 = Audio272167_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // applyPlaylist carries the service's current track over to the new copy
                    // before the list is redrawn, so the right row is highlighted.
                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    // Saving right after loading writes back the playlist with the
                    // preference-based repeat and shuffle modes applied above.
                    savePlaylist();
                    // The service receives the new copy only when it was already holding this
                    // screen's playlist, or held none; a playlist from another screen is left
                    // playing.
                    if (playlistSame && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // The playback UI is refreshed before the blinker check so the seek bar and
                    // buttons reflect the newly adopted playlist.
                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistLoaded()) {
                        // resume blinking while paused
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinker();
                    }
                }
            } else if ("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager could not load a stored playlist, the screen falls back to
                // rebuilding it from the resource arrays.
                expandPlaylist();
            } else if ("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist playlist2;
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                boolean playlistSame = true;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        playlistSame = audioPlaylist.isSamePlaylist(playlist);
                    }
                }

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist2 = Audio272167_PlaylistManager.getCurrentPlaylist();
                if (playlist2 != null) {
                    playlist = playlist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (playlistSame && audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The refresh animation is stopped even when the manager returned no playlist, so
                // the spinner started by expandPlaylist never stays running after an expand
                // result.
                stopRefreshAnimation();
            } else if ("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.obviZo.Audio272167.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum name; only ERROR_EXPANDING has handling, which ends
                // the refresh animation that expandPlaylist started. An unknown name makes valueOf
                // throw.
                PlaylistStatus status;
                String statusCode;

                statusCode = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private boolean retainingInstance;

    /**
     * Cached view references looked up lazily by the setters below; onStop clears seekBar and
     * trackTitleView so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means "not yet set"; onCreate replaces it with the theme's accent colour, which is later
     * passed to AppUtils.getAppName.
     */
    int defaultColor = -1;

    /**
     * While a permission flow is in progress the first field holds the sound type (1 ringtone, 2
     * notification, 3 alarm) and the second holds the track index; both are -1 when nothing is
     * pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused so a new message replaces the text of a showing one instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start at the same default and are replaced by applyThemeColors; primary tints
     * active controls, secondary tints inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested stops onStart and
     * playTrack from binding again while a bind is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private CacheSyncTask cacheTask;

    /**
     * Created in onCreate; many handlers call getAdapter on it without a null check, so it must
     * exist before any receiver or service callback runs.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction is true; null otherwise, which makes
     * startRefreshAnimation defer.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found; kept across recreation in
     * the saved state.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the playlist can be expanded; decides whether the refresh menu item is kept.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; set by showTrackInfo, cleared by the dialog's OK
     * and cancel handlers, and saved so the dialog is refilled after recreation.
     */
    boolean showingTrackInfo;

    /**
     * All five options are fixed to true here; each one gates a context-menu entry, its handler,
     * or the toolbar share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The playlist this screen shows; it may be swapped for the service's copy in
     * onServiceConnected or for the manager's copy in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    /**
     * Computed in onCreate from the resource arrays; when true the playlist is loaded, expanded
     * and saved through the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    private boolean refreshPending;

    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog when a description is shown.
     */
    int trackInfoScrollY;

    /**
     * Text for the track info dialog sections, filled by applyTrackInfo, displayed by
     * onPrepareDialog and saved in the instance state so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the waiting dialog is up; non-null means a
     * request is outstanding, and it is saved so a recreated activity knows one was in flight.
     */
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * isNewHtml skips the network lookup for a live track whose url equals this value and shows
     * empty info instead. volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Toggled on each blinker tick; the tick applies the current value and then flips it, so the
     * elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from task callbacks
     * run on the UI thread where dialogs may be shown or removed.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * Track to start once both the playlist and the service are ready, read from the launching
     * intent's "AutoPlayTrack" extra; -1 means none. refreshList or onServiceConnected consumes it
     * once.
     */
    private int pendingTrackIndex = -1;
    private AudioService audioService;
    /**
     * Binding callback for the playback service; bound from onStart or playTrack and unbound in
     * onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder exposes the service through a get() call whose result may be null, which
            // every later use of audioService checks for.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused track in this screen's playlist resumes the blinking time display, since
            // the receiver would only start it on the next Paused broadcast.
            if (audioService != null && isCurrentPlaylistLoaded()) {
                // resume blinking while paused
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinker();
            }

            // Reconciles playlists on connect: an empty service gets this screen's playlist with
            // autoplay off; a service already holding the same playlist lends its copy so the list
            // shows its live state; a service playing another playlist is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // use the service's copy of the same playlist
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            // The adapter must be pointed at the service's copy too, or rows would
                            // keep showing the replaced local object.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // A start requested by the launching intent waits for the service; once
                    // connected it is started here and the request is cleared so refreshList won't
                    // start it again.
                    if (pendingTrackIndex >= 0) {
                        playTrack(pendingTrackIndex);
                        pendingTrackIndex = -1;
                        refreshPending = false;
                    } else {
                        if (refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                }
            }
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Order matters: the cache service is switched to the shared cache file, the
            // per-screen cache file is merged into it and deleted, and only then does the sync
            // task read the merged records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            final String cacheFileName = "Audio272167_cache.dat";
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(cacheFileName);

            // A new sync task runs on every connect; onStop cancels the running one before
            // unbinding.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio272167.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            pendingServiceState = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AdViewHolder pendingServiceState;
    /**
     * Each tick alternates the visibility of the elapsed-time view; resetBlinker stops it and
     * forces the view visible so it is never left hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Posts itself again one second later while the service is playing, so the seek bar advances
     * until playback stops or pauses; it stops once seekBar is null, as after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                String timeText;
                // A position of -1 means the service has none, and the label falls back to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share and now-playing text from an item's tags. Example: title "Song", artist
     * "Band", album empty, year "1999" gives "Song (Band, 1999)"; with only a title it is "Song".
     * An item with no title falls back to its url. Returns "" for a null item or no usable text,
     * otherwise the text wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            // The bracketed part lists artist, album and year in that order, separated by commas,
            // and appears only when at least one of them is present.
            if (hasTitle) {
                nowPlayingText = title;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The url is appended after a space only for titled items whose shouldShareUrl is
                // true; untitled items already show the url alone.
                if (item.shouldShareUrl()) {
                    // append url if it has one
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += ' ';
                    }
                    nowPlayingText += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                nowPlayingText = item.url;
            }
        }

        // An empty result stays empty rather than being wrapped, so callers can detect it and
        // substitute the app name.
        return nowPlayingText.length() == 0 ? "" : getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of the sound-setting flow, after write-settings access is confirmed. Without
     * storage write permission it stores the pending request and asks for the permission, using
     * the sound type (1, 2 or 3) as request code so onRequestPermissionsResult can resume. With
     * the permission it sets the sound now; types other than 1 to 3 do nothing but clear the
     * pending state.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // The first field receives the sound type and the second the track index, the order
            // onRequestPermissionsResult and onActivityResult expect.
            pendingPermissionRequest = soundType;
            pendingSoundType = trackIndex;
            // When the system says an explanation is due, a confirm dialog comes first; OK
            // requests the permission and Cancel or back clears the pending request.
            if (showExplanation) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, which equals
                                // soundType here.
                                ActivityCompat.requestPermissions(Audio272167.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                            default: // same as DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
            } else {
                // No explanation needed: the permission is requested directly with the sound type
                // as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
            case 1: // ringtone
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
            case 2: // notification
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: // alarm
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            // The pending state is cleared after a direct set so a later onActivityResult cannot
            // replay it.
            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file, passing the maximum
     * acceptable age; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obviZo.Audio272167.PlaylistManager.action.LOAD", null, this, Audio272167_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272167_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog text fields. A null info, or the shared empty instance compared by
     * identity, yields just the item title and no stream section. Otherwise the title gets two
     * line breaks and the song title appended when one is present, and the stream section lists
     * status, current and unique listeners, peak, max and bitrate on five lines. Artist, album and
     * year are always cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {

        if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast =
                    getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch callbacks with the result; the dialog work is posted to the handler so
     * it runs on the UI thread. The task and pending item are cleared first so the waiting
     * dialog's cancel handler no longer has anything to cancel.
     */
    void showTrackInfo(final AudioItem item, TrackInfo2 trackInfo) {
        final TrackInfo2 newTrackInfo = trackInfo;
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The waiting dialog is removed before the info dialog is shown; the scroll
                    // offset is reset so new info opens at the top.
                    removeDialog(3);
                    applyTrackInfo(item, newTrackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary colour; sequential and
     * any other mode reset the shuffle icon and tint it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null) return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist, updates the
     * indicator, stores the mode name under "PLAYLIST_MODE" and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successMeaage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the local playlist right away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the local one;
                // when both are the same object the order already matches, so it is not shuffled
                // twice.
                boolean match = playlist != null ? audioPlaylist.hasSameOrder(playlist) : false;
                if (!match) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after
                // this returns.
                editor.commit();
            }
        }

        if (successMeaage != null && successMeaage.length() > 0) {
            showToast(successMeaage);
        }
    }


    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary colour; any other mode is treated like
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) return;

        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primary = ThemeUtils.getColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(primary);
                repeatIndicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                return;
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the indicator, stores the
     * name under "REPEAT_MODE" and shows the message if one is given; modes are applied even when
     * neither the service nor the playlist exists, because the preference alone drives
     * getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
        String key = "REPEAT_MODE";

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, repeatMode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0) {
            showToast(successMessage);
        }
    }

    /**
     * The same click listener is attached to OK and Cancel, so it has to switch on `which`; the
     * cancel listener covers back presses and outside touches, which fire no button.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button is shown only when the caller says playing and the service holds this
     * screen's playlist; otherwise play is shown. When both buttons exist exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isCurrentPlaylistLoaded();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!isCurrentPlaylist) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so access is treated as given.
     */
    private boolean canWriteSettings() {
        boolean enabled = true;
        if (Build.VERSION.SDK_INT >= 23)
            enabled = Settings.System.canWrite(this);
        return enabled;
    }

    /**
     * False for a null url and for the url stored as lastBadHtml; true for any other url.
     */
    private boolean isNewHtml(String html) {
        String url2 = html;

        return url2 != null && !url2.equals(lastBadHtml);
    }

    /**
     * Installs a newly loaded copy of the playlist in the service while keeping the service's
     * current track. If the service already holds a different playlist, it returns without
     * changing anything. Otherwise the current track is found by the service's index, or, when
     * that index is -1 or points at another item, by looking the service's current item up in the
     * new copy by item and then by url. A valid match becomes the new copy's current index, the
     * playback state is copied across and the service takes the copy.
     */
    private void applyPlaylist(Playlist playlist2)
    {
        int dualTrackIndex;
        AudioItem dualItem;
        Playlist audioPlaylist;

        if (audioService != null) {
            if (playlist2 != null) {
                audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.getLock();
                    // When the service already holds this exact object there is nothing to map;
                    // only the playback state is copied.
                    if (audioPlaylist != playlist) {
                        if (!audioPlaylist.isSamePlaylist(playlist2)) return;

                        dualTrackIndex = audioPlaylist.getCurrentIndex();
                        // Example: the service's playlist says index 3 but its current item is now
                        // at index 5 in the new copy; the item lookup returns 5, which becomes the
                        // current index.
                        if (dualTrackIndex == -1 ||
                            !(AudioItem.areSame(audioPlaylist.getItem(dualTrackIndex), audioService.getCurrentItem()))) {
                            dualItem = audioService.getCurrentItem();
                            if (dualItem != null) {
                                dualTrackIndex = playlist2.indexOf(dualItem);
                                if (dualTrackIndex == -1) {
                                    // fall back to matching by url
                                    dualTrackIndex = playlist2.indexOf(dualItem.url);
                                }
                            } else {
                                dualTrackIndex = -1;
                            }
                        }
                        // Index -1 or out of range leaves the new copy's current index untouched.
                        if (playlist2.isValidIndex(dualTrackIndex)) {
                            playlist2.setCurrentIndex(dualTrackIndex);
                        }
                    }
                    playlist2.playbackState = audioService.getState();
                }
                // With no service playlist the copy is installed directly without any index
                // mapping.
                audioService.setPlaylist(playlist2);
                audioService.trackIndex = (0);
            }
        }
    }

    /**
     * First step of the sound-setting flow when the system write-settings grant is missing: it
     * remembers the request, and OK opens the system settings screen for this package with request
     * code 50. onActivityResult picks up from there; Cancel or back clears the request.
     */
    private void showWriteSettingsRationale(final int soundType, int trackIndex)
    {
        pendingPermissionRequest = soundType;
        pendingSoundType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored; otherwise the single shared Toast is created on first
     * use and its text replaced.
     */
    private void showToast(String message)
    {
        if (message == null || message.length() == 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Colours the music controls. A primary of -1 means take the primary text colour from the
     * toolbar theme; if there is no toolbar theme, the previous primaryColor is kept. The
     * secondary colour is derived from the toolbar theme and the chosen primary, and equals the
     * primary when there is no theme. Active controls get the primary colour, the shuffle and
     * repeat indicators the secondary.
     */
    private void applyThemeColors(int primary) {
        int resId;
        ImageView imageView;
        TextView textView;

        // load toolbar_theme colors
        if (primary == -1) {
            resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else
            primaryColor = primary;
        secondaryColor = primaryColor;
        resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * The request code is the sound type chosen in the context menu, and pendingSoundType holds
     * the track index. The sound is set only when the first result is a grant. Pending state is
     * cleared after every outcome, including denial and unrelated request codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // alarm
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * showWriteSettingsRationale. If access is now granted and a request is pending, the flow
     * continues with the storage permission step; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingSoundType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons; play, pause and stop act only through the bound service and
     * do nothing while it is unbound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        if (view.getId() == R.id.play) {
            if (audioService != null) {
                // Play hands the screen's playlist to the service first, so it plays this list
                // even if another screen's playlist was loaded, then starts at the local current
                // index, or 0 with no playlist.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio272167.this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        }
        else if (view.getId() == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio272167.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (view.getId() == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio272167.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (view.getId() == R.id.prev) {
            // When the service holds this playlist the skip goes through the service; audioService
            // is non-null whenever isCurrentPlaylistLoaded is true.
            if (isCurrentPlaylistLoaded()){
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Audio272167.this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.next) {
            // Same split as previous: the service skips when it owns this playlist, otherwise the
            // local index advances with MANUAL as the reason.
            if (isCurrentPlaylistLoaded()){
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio272167.this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (view.getId() == R.id.indicator_shuffle) {
            // toggle shuffle mode
            String shuffleModeStr;
            int resId;
            Playlist.ShuffleMode shuffleMode;

            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE and anything else becomes
            // SEQUENTIAL; the toast text is then picked from the new mode.
            shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                shuffleModeStr = Playlist.ShuffleMode.SHUFFLE.name();
            else
                shuffleModeStr = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                resId = R.string.audio_shuffle_is_off;
            else
                resId = R.string.audio_shuffle_is_on;
            setShuffleMode(shuffleMode, getString(resId));
        }
        else if (view.getId() == R.id.indicator_repeat) {
            // cycle repeat mode
            String repeatModeStr;
            int resId;
            Playlist.RepeatMode repeatMode;

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, pairing each new mode with
            // the message announcing it.
            repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatModeStr = Playlist.RepeatMode.ONE_TRACK.name();
                    resId = R.string.repeating_current_song;
                    break;
                case ONE_TRACK:
                    repeatModeStr = Playlist.RepeatMode.ALL_TRACKS.name();
                    resId = R.string.repeating_all_songs;
                    break;
                default:// ALL_TRACKS
                    repeatModeStr = Playlist.RepeatMode.OFF.name();
                    resId = R.string.repeat_is_off;
                    break;
            }
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
            setRepeatMode(repeatMode, getString(resId));
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, as reported for no row, are ignored.
        if (position < 0) return;
        playTrack(position);
        String eventName = getAnalyticsEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only these types.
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index with an
     * item, not a live stream, and, for ringtones only, a device with telephony. The first failure
     * shows its toast and stops. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setRingtone(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An out-of-range index leaves item null, which leads to the "could not get
                // selected item" toast below.
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // A live stream has no fixed file to copy, so every sound type is refused for
                    // it.
                    if (item.streamType.isLive()) {
                        int duration = Toast.LENGTH_LONG;
                        String nameStr = getSoundTypeName(soundType);
                        String text = getString(R.string.unable_to_set_live_stream, nameStr);
                        Toast.makeText(this, text, duration).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone is refused.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String nameStr = getSoundTypeName(soundType);
            String text = getString(R.string.unable_to_set_no_external_storage, nameStr);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Context menu items carry the row position as item id and the action as group id, as added in
     * onCreateItemContextMenu and PlaylistAdapter.addTrackItems. Groups handled here return true;
     * unknown groups and item id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean audio = true;
        int position = item.getItemId();
        Intent intent;

        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            int trackIndex;

            // Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11 to 13 and 19 manage
            // downloads, 14 to 18 control playback.
            switch (item.getGroupId()) {
                case 1: // ringtone
                    if (ringtoneEnabled) {
                        trackIndex = position;
                        // Setting a sound needs two grants: write-settings access is checked
                        // first, and only then does the storage permission step run.
                        if (canWriteSettings())
                            setSoundWithPermission(1, trackIndex);
                        else
                            showWriteSettingsRationale(1, trackIndex);
                    }
                    break;
                case 2: // notification sound
                    if (notificationEnabled) {
                        trackIndex = position;
                        if (canWriteSettings())
                            setSoundWithPermission(2, trackIndex);
                        else
                            showWriteSettingsRationale(2, trackIndex);
                    }
                    break;
                case 3: // alarm sound
                    if (alarmEnabled) {
                        trackIndex = position;
                        if (canWriteSettings())
                            setSoundWithPermission(3, trackIndex);
                        else
                            showWriteSettingsRationale(3, trackIndex);
                    }
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        String shareMessage;

                        // Builds the share text from the row's tags; rows without usable tags
                        // share the app name wrapped in the listening_to string instead.
                        if (playlist != null) {
                            AudioItem itemToShare = playlist.getItem(position);
                            if (itemToShare != null) {
                                shareMessage = buildNowPlayingText(itemToShare);
                                String title2 = null;
                                if (shareMessage.length() == 0) {
                                    title2 = AppUtils.getAppName(this, defaultColor);
                                    shareMessage = getString(R.string.listening_to, title2);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                int duration = Toast.LENGTH_LONG;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, duration).show();
                            }
                        } else {
                            int duration = Toast.LENGTH_LONG;
                            Toast.makeText(this, R.string.error_no_playlist, duration).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // track info
                    AudioItem clickedItem = null;
                    if (playlist != null) {
                        clickedItem = playlist.getItem(position);
                        if (clickedItem != null) {
                            // Remembering the item and showing dialog 3 starts the fetch:
                            // onPrepareDialog for that dialog launches the task for
                            // gettingTrackInfoItem.
                            gettingTrackInfoItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 14 and 15 both start playback of the row.
                case 14: // play
                case 15:
                    playTrack(position);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause acts only on the row that is the service's current track in this same
                    // playlist; on any other row it does nothing.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = (0);
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = (0);
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // reset position
                    // On the current track, reset seeks to 0 and clears the saved progress; on
                    // other rows only the saved progress is cleared, through the cache service.
                    // With no cache service there, nothing is reset and the list is not redrawn.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.trackIndex = (0);
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            audio = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                            audio = true;
                        }
                        else {
                            audio = false;
                        }
                        if (audio) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only remote, non-live tracks are downloaded; with the cache service bound the
                // call is direct, otherwise the service is started with a DOWNLOAD intent without
                // autoplay.
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.streamType.isLive()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadIfAbsent(audioItem.url);
                                    } else {
                                        // The application context is used so the started service
                                        // is not tied to this activity.
                                        intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; while unbound this does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 19: // delete download
                    // Deleting falls back to a DELETE intent to the cache service when it isn't
                    // bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 11: // download and play
                    // Download-and-play builds a PendingIntent for the playback service holding
                    // the row index, playlist id, manager action prefix and optional title, plus a
                    // PendingIntent that reloads this playlist file; the cache service fires them
                    // after the download completes.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isRemote()) {
                                if (!audioItem.streamType.isLive()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next(), so the play and reload PendingIntents
                                    // are kept as separate entries.
                                    int requestCode = RequestCodes.next();
                                    String audioTitle = audioItem.title;
                                    // play the file after it downloads
                                    Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlist.id);
                                    }
                                    playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272167_PlaylistManager.getActionPrefix());
                                    if (audioTitle != null && !audioTitle.isEmpty()) {
                                        playIntent.putExtra("com.obviZo.extra.TITLE", audioTitle);
                                    }
                                    Intent loadPlaylistIntent = Audio272167_PlaylistManager.createLoadIntent(this, "Audio272167_playlist.json");
                                    final PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                                    playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // The bound cache service takes the PendingIntent
                                        // directly; otherwise it is passed in a DOWNLOAD intent
                                        // with autoplay set.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                        } else {
                                            intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                            intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                            intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                    String eventName2 = getAnalyticsEventName();
                                    String activityTitle2 = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Builds a row's context menu: header from the title, the track-info entry and
     * PlaylistAdapter's track entries, then the sound and share entries. An invalid position
     * leaves the menu empty. Each entry's group id selects the action in onContextItemSelected and
     * its item id carries the position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, position);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry is offered only on devices with telephony, matching the check
                // in setRingtone.
                if (hasTelephony()) {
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

    /**
     * True only when a service is bound and its playlist is the same playlist as this screen's;
     * many handlers use this to decide whether to act through the service.
     */
    private boolean isCurrentPlaylistLoaded() {
        boolean loaded = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                loaded = true;
        }
        return loaded;
    }

    /**
     * Repeat and shuffle modes are stored in this named preferences file, while list position uses
     * the per-activity file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        String name = "com.obviZo.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored and null only when the preferences object is null; a
     * stored name that isn't a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        String key = "REPEAT_MODE";
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(key, Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored and null only when the preferences object is null;
     * an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins; the playlist's mode, then the service's, then OFF are used only
     * when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or to the top when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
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
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the scroll position, then handles a pending start. A requested track starts only if
     * the service is stopped, or paused on a different playlist; the request is cleared whether or
     * not it started.
     */
    private void refreshList() {
        boolean playlistsMatch;
        boolean startTrackNow;

        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272167));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingTrackIndex >= 0) { // track requested to start playing from
                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: the service is playing another screen's playlist, so isStopped and
                // isPaused are both false and the requested track is not started, leaving that
                // playback alone.
                startTrackNow = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
                if (startTrackNow) {
                    playTrack(pendingTrackIndex);
                }
                pendingTrackIndex = -1;
                refreshPending = false;
            } else if (refreshPending) {
                // start first track
                playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                startTrackNow = audioService.isStopped() || (audioService.isPaused() && !playlistsMatch);
                if (startTrackNow) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, source, modes and owner,
     * then asks it to expand the track resource arrays into it and save the result. The spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        // expand the playlist
        Intent intent = new Intent("com.obviZo.Audio272167.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272167_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Uses the same id as the resource-built playlist in onCreate.
        builder.id = "Audio272167/playlist_39";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio272167_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272167_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272167_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272167_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272167_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272167_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Looks the seek bar up again on every call because onStop clears it. When the service holds
     * this playlist it enables the bar, shows duration, position and title, schedules progress
     * updates and installs the seek listener; otherwise it disables the bar, zeroes both times,
     * shows "no track" and stops blinking.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            int trackPos;
            int duration;

            if (audioService != null && isCurrentPlaylistLoaded()) {
                seekBar.setEnabled(true);
                // Before the player is prepared, duration and position are not read; the bar just
                // stays at 0.
                if (audioService.isPrepared()) {
                    duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's title replaces the current one only when the title view is
                    // missing, no title has been set, or the title shows "no track", so a title
                    // set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    trackPos = audioService.getCurrentPosition();
                    String timeText;
                    if (trackPos != -1) {
                        seekBar.setProgress(trackPos);
                        timeText = TimeFormatter.format(trackPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        String positionText;

                        // Only drags by the user seek; the service seeks only when it holds this
                        // playlist, though the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistLoaded()) {
                                    audioService.seekTo(progress);
                                }
                                positionText = TimeFormatter.format(progress);
                                setCurrentTimeText(positionText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                }); // end setOnSeekBarChangeListener

                // audioService is non-null here because this branch requires
                // isCurrentPlaylistLoaded.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();
                // Rows are redrawn so none keeps a playing icon after the service moved to another
                // playlist or unbound.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Both indicators are redrawn from getShuffleMode and getRepeatMode, which read the saved
     * preferences first.
     */
    private void updateIndicators() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        shuffleMode = getShuffleMode();
        updateShuffleIndicator(shuffleMode);
        repeatMode = getRepeatMode();
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the elapsed-time label.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Stops blinking and forces the elapsed time visible; it does nothing until the time view has
     * been looked up.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasTelephony = true;
        return hasTelephony;
    }

    private void startBlinker() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * statusText keeps the last title even when the view is missing, since other methods compare
     * it with the "no track" string.
     */
    private void setTrackTitle(String statusText2) {
        statusText = statusText2;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and clears any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Marks the track current, then, if the adapter has an item at that index and the service is
     * bound, hands the playlist to the service with autoplay off and starts it with a play action
     * for that index. Nothing is sent when the adapter, the item or the service is missing.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem playItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (playItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = (0);
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio272167.this, audioService.getClass());
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // If the service has not connected yet, binding with the play intent delivers
                // onServiceConnected, which refreshes the UI; otherwise it is refreshed now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A primary colour of -1 leaves the control bar background unchanged; the secondary colour is
     * passed on as the primary for applyThemeColors, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(secondaryColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272167_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to a static ParentHelper with the fixed key "material".
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();

        String[] classes = resources.getStringArray(R.array.activity_000_classes);
        return classes;
    }

    private static ParentHelper parentChecker = new ParentHelper();
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean flag = false;
        return flag;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position and current track on every pause so restoreListPosition can return
     * to them.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Checks the shuffle and repeat submenu items that match the saved modes each time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem currentItem;
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                else
                    currentItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                if (currentItem != null)
                    currentItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem currentItem;
                repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                currentItem = repeatMenu.findItem(resId);
                if (currentItem != null) {
                    currentItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the list menu, pins the share action when enabled or removes it, and keeps the
     * refresh item only for expandable playlists, starting any refresh animation that was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem shareMenuItem;
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            shareMenuItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument superclass variant receives the inflater and the already-filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles toolbar and menu actions; anything left unhandled, including both shuffle items,
     * also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                // Share text comes from the service's now-playing text when it is prepared,
                // ignoring the "no track" placeholder and adding the url when the item allows
                // sharing it; otherwise from the local current item; the app name is the last
                // fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null  && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null)
                        if (audioItem.shouldShareUrl()) {
                            if (listeningTo.length() > 0)
                                listeningTo += " ";
                            listeningTo += audioItem.url;
                        }
                } else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // use now playing text from playlist
                    AudioItem nowPlayingItem = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(nowPlayingItem);
                }

                // Example: nothing prepared and no current track leaves the text empty, so the
                // share text becomes listening_to with the app name.
                if (listeningTo.length() == 0) {
                    String appName = AppUtils.getAppName(this, defaultColor);
                    listeningTo = getString(R.string.listening_to, appName);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;
            // Always shows the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                // handled stays false after changing the mode, so the superclass also receives
                // this item.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu apply only when a playlist exists; otherwise the
                // item falls through to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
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
            case R.id.refresh:
                // The list position is saved before expanding so the rebuilt list can return to
                // the same row.
                saveListPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio272167.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /**
     * Dialog 3 is the indeterminate wait while track info is fetched; cancelling it cancels the
     * fetch task and drops the dialog. Dialog 2 shows the track info, with its inflated view kept
     * in trackInfoView so onPrepareDialog can fill it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3: // waiting for track info
                ProgressDialog trackInfoWaitDialog = new ProgressDialog(this);
                dialog = trackInfoWaitDialog;
                trackInfoWaitDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoWaitDialog.setIndeterminate(true);
                trackInfoWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel cleanup runs only while a task is outstanding; showTrackInfo
                        // clears trackInfoTask first, so a late cancel does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater li = LayoutInflater.from(this);
                // The view is kept because the managed dialog is created once and then refilled by
                // onPrepareDialog on each show.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so a recreated activity
                                // doesn't reopen the dialog.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down; the
     * blinker is stopped so it no longer touches the time view.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * On return to an expandable playlist the ads are reset and the playlist refreshed by manager
     * status: an EXPANDED playlist is expanded again, a SAVED one reloaded if no older than one
     * day (86400000 ms = 24 × 60 × 60 × 1000).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio272167_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // max age of one day
            }
        }
    }

    /**
     * Fills or starts the managed dialogs before each show. For dialog 2 each section shows its
     * heading, line and text only when its text is non-empty. For dialog 3 it starts the fetch
     * suited to the track, or removes the wait dialog when no track is pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View divider;
        TextView textView;
        String text;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // track info
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the "track has no title" string instead
                        // of a blank.
                        text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(text);
                    }
                    divider = trackInfoView.findViewById(R.id.artist_heading);
                    View divider2 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (divider2 != null)
                            divider2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (divider2 != null)
                            divider2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    divider = trackInfoView.findViewById(R.id.album_heading);
                    divider2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (divider2 != null)
                            divider2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (divider2 != null)
                            divider2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    divider = trackInfoView.findViewById(R.id.year_heading);
                    divider2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (divider2 != null)
                            divider2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (divider2 != null)
                            divider2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    divider = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (divider2 != null)
                            divider2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (divider2 != null)
                            divider2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    divider = trackInfoView.findViewById(R.id.description_heading);
                    divider2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (divider != null)
                            divider.setVisibility(View.VISIBLE);
                        if (divider2 != null)
                            divider2.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore scroll position if there is a description
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description text has been
                            // laid out; scrolling earlier could be cut short by the old content
                            // height.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (divider != null)
                            divider.setVisibility(View.GONE);
                        if (divider2 != null)
                            divider2.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    return;
                }
                break;
            case 3: // waiting for track info
                if (gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // Live streams are queried through MetadataTask2 unless their url equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.streamType.isLive()) {
                        if (isNewHtml(item.url)) {
                            gettingTrackInfoItem = item;
                            Audio272167$16 callback = new Audio272167$16(this, item);
                            MetadataTask2 htmlTask = new MetadataTask2(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(item.url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        Audio272167$17 callback = new Audio272167$17(this, item);

                        // Asset tracks are read through an AssetFileDescriptor, and other tracks
                        // through MetadataTask on their url; all paths report back through the
                        // callback.
                        boolean isAndroidAsset = item.isAsset();
                        if (isAndroidAsset) {
                            // read the metadata from the file in assets
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                AssetFileDescriptor descriptor = null;
                                String fileName = item.url;
                                // The playlist folder prefixes the asset path; example: folder
                                // "music" and url "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                descriptor = getAssets().openFd(fileName);
                                assetTask.execute(descriptor);
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fetch is cleared
                                // and a runnable is posted to the handler instead of starting a
                                // task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio272167$18(this, item));
                                }
                            }
                        } else {
                            MetadataTask task = new MetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.url);
                        }
                    }
                } else {
                    // No pending track means nothing to fetch; the removal is posted so it runs
                    // after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Binds both services if not already bound, registers the three receivers that onStop removes,
     * then refreshes the playback UI from whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent carries player type 0; bindRequested prevents a second bind before
        // onServiceConnected arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.obviZo.audio.action.START", null, Audio272167.this, AudioService.class);
            startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // cacheBound holds the result of bindService, so a failed bind is retried on the next
        // start.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only once per start; onStop nulls it after unregistering so
        // the next start registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272167.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio272167_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task is cancelled before the cache service is unbound, so it stops at its next
        // loop check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags so onStart binds again; the audioService reference itself is
        // kept.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // clear these to make sure they are recreated
        trackTitleView = null;
        seekBar = null;
        // Collapses any refresh spinner; a later expand will start it again.
        stopRefreshAnimation();
    }

    /**
     * Hands the playlist to the manager's static slot first, because the SAVE intent names only
     * the file.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.obviZo.Audio272167.PlaylistManager.action.SAVE", null, this, Audio272167_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272167_playlist.json");
        Audio272167_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the track info state, flags and title; the keys must match the ones onCreate reads,
     * including the odd "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll position is read only while it is showing; otherwise the last stored
        // value is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change instance is being retained; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Sets up the control bar and list, restores saved state, reads the autoplay track, then
     * obtains the playlist: left to a loading or expanding manager, loaded through the manager for
     * expandable playlists, or built from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272167_activity_title);
        // inflate the music controls layout
        final ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // inflate the layout
            musicControlsStub.setInflatedId(-1);
            // setInflatedId(-1) gives the inflated layout no id; if inflation returns null the
            // stub is hidden.
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // init the music controls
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The RecyclerView and its layout manager are set up before any branch below can call
        // refreshList.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getAccentColor(this);
        }

        boolean savedInstanceStateExists = false;

        boolean trackInfoPending;
        // Track info and title state from a previous instance is restored so an open or pending
        // info dialog can be refilled.
        if (savedInstanceState != null) {
            savedInstanceStateExists = true;
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // check if activity was saved while we were asking for track info
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                trackInfoPending = true; // avoid overwriting track info that isn't ready yet
            }
            // restore track info cache
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is applied straight away so the control bar is not blank until the
            // service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshList or onServiceConnected starts the
            // requested track once the playlist and service are ready.
            pendingTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        // When the manager is still loading or expanding, its coming broadcast supplies the
        // playlist, so none is built here.
        if (!Audio272167_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272167_track_types, R.array.Audio272167_track_files);
            if (playlistExpandable) {
                // Expand playlist of tracks to include specified tracks from other folders
                needRefreshAction = true;
                long maxMillis = 86400000L;
                // With the info dialog open or its fetch pending, the load is requested with a
                // maximum age of 0 instead of one day.
                if (showingTrackInfo || trackInfoPending)
                    maxMillis = 0;
                loadPlaylist(maxMillis);
            } else {
                // Finish building files and titles playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists come straight from the four resource arrays with the
                // saved modes and are shown without going through the manager.
                builder.id = "Audio272167/playlist_39";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio272167_track_files, R.array.Audio272167_track_titles,
                        R.array.Audio272167_track_descriptions, R.array.Audio272167_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else { // refresh operation is still pending (loading, expanding etc.)
            // Without saved state the expandable flags are computed here; with saved state they
            // were restored above.
            if (!savedInstanceStateExists) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272167_track_types, R.array.Audio272167_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expand still running from before recreation gets its spinner back.
            if (Audio272167_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // set stream volume keys to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyThemeColors(-1);
    }
}
