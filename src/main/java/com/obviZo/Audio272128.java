/*
 * Shows one list of audio tracks and drives playback of that list through a bound AudioService,
 * while a bound AudioCacheService tracks which tracks are downloaded, pinned, queued or playing.
 * The list is either built at once from resource arrays or, when the resources make it expandable,
 * loaded and expanded by Audio272128_PlaylistManager, which reports back through local broadcasts.
 * onStart binds both services and registers three broadcast receivers; onStop unbinds and
 * unregisters them. The service connection callbacks, the receivers and the click handlers all
 * read and replace the shared fields playlist, audioService and audioCacheService, so each of them
 * rechecks those for null. Context-menu choices fan out by group id into setting a sound (through
 * a permission flow), sharing, downloading, cache control and a track-info dialog.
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
 * Serves as its own click listener for the player buttons and as the adapter's row-click and
 * context-menu callback, so onItemClick and onCreateItemContextMenu below are invoked by
 * PlaylistAdapter with row indexes into playlist.
 */
public class Audio272128 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean sFirstLaunch = true;

    /**
     * One static helper shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Starts at -1 as a "not yet set" marker; onCreate fills it from AppUtils.getAccentColor only
     * while it is still -1, and the share paths pass it to AppUtils.getAppName for the fallback
     * text.
     */
    int themeId = -1;
    /**
     * Null until onCreate builds it or a PLAYLIST_LOADED/PLAYLIST_EXPANDED broadcast delivers it;
     * onServiceConnected may swap it for the service's own instance, so after that the activity
     * and the service share one object and its current index.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private String statusText;
    /**
     * Overwritten from PodcastPreferences in every onStart, so the initial STREAM value only holds
     * before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Held so onStop can cancel the sync started by the latest cache-service connection; each new
     * connection replaces it.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast is created lazily and reused by showToast, so a new shuffle or repeat message
     * replaces the text of the same toast instead of queuing another one.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Primary tint for play, pause, prev, next and time labels; applyColorTheme replaces it from
     * the toolbar theme or the palette swatch, and updateShuffleIcon/updateRepeatIcon use it for
     * the "on" state.
     */
    private int tintColor = 0xdfffffff;
    private int secondaryTintColor = 0xdfffffff;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * True only after onServiceConnected; cleared by onServiceDisconnected and onStop.
     * isCurrentPlaylistPlaying does not read it and relies on audioService instead.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart, so it becomes true as soon as the bind
     * request is accepted, before cacheConnection reports the connection; onStop uses it to decide
     * whether to unbind.
     */
    private boolean cacheBound;
    /**
     * Marks a bind request that may not have connected yet; onStop unbinds when either this or
     * serviceBound is set, so a bind still pending at stop time is released too, and onStart skips
     * binding while it is set.
     */
    private boolean bindStarted = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Remembers a request to show refresh progress made before the options menu created
     * refreshMenuItem; onCreateOptionsMenu replays it. It is saved and restored with the instance
     * state.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * These five flags gate the ringtone, notification, alarm and share context entries and
     * whether share sits in the action bar; all start true and nothing in this class changes them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * The trackInfo* fields hold the content and scroll position of the track info dialog (id 2);
     * onSaveInstanceState writes them and onCreate reads them back so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a track URL by isNewHtml to decide whether a live stream's metadata is
     * fetched; it is saved under the key "LastBad7Html" and restored from it in onCreate.
     */
    volatile String lastInfoHtml;
    AudioItem trackInfoItem;
    TrackInfoTask infoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    private AdViewHolder trackInfoLoader;

    /**
     * True when the resource arrays mark the list as expandable, meaning
     * Audio272128_PlaylistManager builds and stores it; it decides whether onCreate loads from
     * storage, whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first row is played once both the playlist and the service are available;
     * onCreate sets it false and each consumer clears it after use.
     */
    private boolean resumeFirstTrack;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * pendingType (1 ringtone, 2 notification, 3 alarm, the context-menu group ids) and
     * pendingItemId (the row) carry a set-as-sound request across the permission dialogs and the
     * system settings screen; -1 in either means nothing is pending. pendingType is also used as
     * the permission request code.
     */
    private int pendingType = -1;
    private int pendingItemId = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Toggled on every blink tick; it says which visibility the next tick applies, not what is
     * currently shown.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the dialog
     * code posts through it so removal and display happen after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once by whichever of onServiceConnected or refreshPlaylistView first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Checks run in order: external storage mounted, playlist present, row index valid with a
     * non-null item, item not a live stream, and for ringtones a phone on the device; the first
     * failing check shows a long toast and stops. Only when all pass is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type. The type must be one of the
     * three RingtoneManager constants, because getSoundTypeName throws for anything else on the
     * message paths.
     */
    private void startSetRingtone(final int itemId, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                }
                if (item != null) {
                    // Live streams are refused for every sound type, with a message that names the
                    // requested type.
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhone reports true when no TelephonyManager is available, so only a
                    // device that reports PHONE_TYPE_NONE is refused a ringtone; notification and
                    // alarm sounds skip this check.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item is passed as an extra together with the folder, so the service can
                    // find the file relative to the playlist's folder.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // On connection the UI is refreshed first, the paused blink is restarted if this list is
        // the service's, and then the activity and service playlists are reconciled before any
        // pending auto-play is honoured; the play calls need both audioService and playlist set,
        // which is why they come last.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to AudioService, and cast its IBinder to get the actual Service
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            // Set before updatePlayerUi so later bind decisions in playTrack see the service as
            // bound.
            serviceBound = true;

            // At this point playlist is still the activity's own object, so the UI reflects the
            // service only if isSamePlaylist already matches.
            updatePlayerUi();

            // If the player was already playing when user got back to this activity
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Restarts the blinking time label when the user returns to a paused track of this
                // same list, since the blink timer does not survive the activity being stopped.
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            // If activity has a playlist...
            if (playlist != null && audioService != null) {
                // An empty service playlist is treated like a missing one, so the else branch
                // hands over the activity's list in both cases.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // On a match the activity adopts the service's instance so both work on one
                    // object; the adapter is then pointed at it so the rows show the service's
                    // current track and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // activity and service are on same playlist
                        playlist = servicePlaylist;
                        audioService.trackIndex = 0;
                        // But don't auto start on service restart since user is just viewing the list
                        audioService.setAutoPlay(false);
                        // force a UI refresh
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, so give it the activity's one
                    audioService.setPlaylist(playlist);
                    // Reached when the service had no tracks: it receives the activity's list, but
                    // auto-play is switched off so merely opening the screen does not start
                    // playback.
                    audioService.trackIndex = 0;
                    // But don't auto start on service restart since user is just viewing the list
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over resumeFirstTrack; both are cleared after use so a later
                // reconnect does not start a track again. Example: launched with AutoPlayTrack =
                // 3, the first connection plays row 3 and sets the field back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeFirstTrack = false;
                } else if (resumeFirstTrack) {
                    playTrack(0);
                    resumeFirstTrack = false;
                }
            }

            // Icons follow getShuffleMode/getRepeatMode, which prefer the saved preferences over
            // the playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy, so code
            // that checks audioService for null still treats the service as present.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, entries from the
     * per-activity file "Audio272128_cache.dat" are merged in, and only then is a CacheSyncTask
     * started, so the sync reads the merged states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to AudioCacheService, and cast its IBinder to get the actual Service
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            // Already true from bindService in onStart; set again here in case the connection is
            // re-established after a disconnect.
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio272128_cache.dat");

            // Each connection starts a new sync and replaces the stored task; onStop cancels
            // whichever one is stored.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio272128.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect also drops the track-info loader holder.
            trackInfoLoader = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. Starting with blinkVisible
     * false, tick 1 hides the label, tick 2 shows it, and so on. resetTimeBlink stops the timer
     * and forces the label visible but leaves blinkVisible as it was.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // The visibility applied is the one stored by the previous tick, so the label
                // alternates every tick.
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
     * Polls the service once per second while it is playing: each run updates the bar and the time
     * label and reposts itself with seekBar.postDelayed, so the chain ends by itself when playback
     * stops or the seek bar is gone.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means no position is available.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // The bar receives -1 here, which ProgressBar clamps to its minimum, while the
                    // label is forced to "0:00".
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // keep polling while the player is playing
                if (audioService.isPlaying()) {
                    // updatePlayerUi starts this chain; nothing here removes earlier posts, so
                    // each start adds one more callback until isPlaying turns false.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's per-URL states with the files on disk and with what the audio
     * service is doing, for every track of the activity's playlist, off the main thread.
     * doInBackground returns a Boolean telling whether any state was changed, and onPostExecute
     * refreshes the list rows only in that case. It reads the activity's fields directly, so the
     * values seen are those at the moment each line runs.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground reads playlist, audioService and
         * audioCacheService through it.
         */
        Audio272128 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Returned boxed as a Boolean; onPostExecute unboxes it to decide on a row refresh.
            boolean somethingChanged = false;

            // If there is no cache service, or no list...
            Playlist currentPlaylist = activity.playlist;
            // Without a list or a cache service there is nothing to reconcile, so the task reports
            // no change.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                return somethingChanged;
            }

            // These two preference checks are read once per run; wifiRequiredByPref decides
            // whether an existing cached file still counts, and autoCacheByPref whether queued
            // tracks are downloaded.
            boolean wifiRequiredByPref = NetworkState.isCacheAllowed();
            boolean autoCacheByPref = NetworkState.isDownloadAllowed();

            // With a service bound, the loop also aligns the playing/streaming/paused states with
            // the service; without one, only the pinned and downloaded flags are reconciled.
            if (activity.audioService != null) {

                // If the list is the one loaded in the audio service...
                boolean isSamePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

                // The current track in the service (even if not started)
                AudioItem serviceItem;
                // When the service holds another playlist, AudioItem.empty() is used as the
                // comparison item instead of the service's current track.
                if (isSamePlaylist) {
                    serviceItem = activity.audioService.getCurrentItem();
                } else {
                    serviceItem = AudioItem.empty();
                }

                // For each item in the list...
                int listSize = currentPlaylist.size();
                // The loop checks isCancelled on every pass, so onStop's cancel ends it between
                // tracks.
                for (int trackIndex = 0; trackIndex < listSize && !isCancelled(); trackIndex++) {

                    // Get the track item
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if (track == null) {
                        continue;
                    }

                    // The track URL
                    String url = track.url;

                    // Computed once per track and reused by both the cache-state branch and the
                    // playback-state branch below.
                    boolean trackInActivityListIsTheServiceTrack = track.isSame(serviceItem);

                    // If the item is downloaded...
                    if (activity.audioCacheService.isDownloaded(url)) {
                        // Get the cache model (mutable)
                        CacheItem cache = activity.audioCacheService.getItem(url);

                        // A pinned track keeps its pin only while wifiRequiredByPref is true and
                        // the cached file exists; otherwise the pin is cleared. Example: pinned,
                        // flag true, file deleted gives setFlag(url, false) and a reported change.
                        if (cache.pinned) {
                            // If the file doesn't exist...
                            if (!(wifiRequiredByPref && activity.cachedFileExists(cache.fileName))) {
                                // Note this path clears the pin without resetting the download
                                // state.
                                activity.audioCacheService.setFlag(url, false);
                                somethingChanged = true;
                            }
                        }
                        // If the item is downloaded but not pinned...
                        else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                            // If the file exists...
                            if (wifiRequiredByPref && activity.cachedFileExists(cache.fileName)) {
                                // A downloaded but unpinned track whose file is present (and the
                                // flag allows it) gets pinned; if the file is missing it falls
                                // back to NONE. Either way a change is reported.
                                activity.audioCacheService.setFlag(url, true);
                            }
                            // Otherwise...
                            else {
                                // Reset the cache state
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            somethingChanged = true;
                        }

                        // Get current cache state (may have been just updated)
                        CacheItem.CacheState cacheState = cache.state;

                        // Only a QUEUED state with auto-download allowed starts a download, and
                        // only for remote, non-live tracks; downloadIfAbsent is used so an
                        // existing file is not fetched again.
                        if (autoCacheByPref && cacheState == CacheItem.CacheState.QUEUED) {
                            // Live streams are never queued for download because they have no
                            // fixed length.
                            if (track.isRemote() && !track.streamType.isLive()) {
                                activity.audioCacheService.downloadIfAbsent(track.url);
                            }
                        }
                        // If item has state 'playing' or 'streaming' but is not currently in service...
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                && (!isSamePlaylist || !trackInActivityListIsTheServiceTrack)) {
                            // set its state to 'stopped'
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            // A track marked PLAYING or STREAMING that is not the service's
                            // current track of this list is left over from earlier playback, so it
                            // is reset to STOPPED.
                            somethingChanged = true;
                        }
                    }

                    // If the item is the one in the audio service...
                    if (isSamePlaylist && trackInActivityListIsTheServiceTrack) {
                        // If it is playing...
                        if (activity.audioService.isPlaying()) {
                            // For the service's own track the state is copied from the service:
                            // playing and streaming gives STREAMING, playing only gives PLAYING,
                            // paused gives PAUSED.
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                        } else {
                            // In any other service state the track is left as it is and no change
                            // is reported for it.
                            continue;
                        }
                        somethingChanged = true;
                    }
                }
            }
            // If there is no audio service...
            else {
                // This branch mirrors the pin rules above using continue: a pinned track with flag
                // and file is skipped, a pinned track otherwise loses its pin, and an unpinned
                // track is handled only when its state is DOWNLOADED.
                int listSize = currentPlaylist.size();
                for (int trackIndex = 0; trackIndex < listSize && !isCancelled(); trackIndex++) {
                    AudioItem track = currentPlaylist.getItem(trackIndex);
                    if (track == null) {
                        continue;
                    }
                    String url = track.url;
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cache = activity.audioCacheService.getItem(url);
                        // Reaching setFlag(url, false) below means the flag is off or the cached
                        // file is gone.
                        if (cache.pinned) {
                            if (wifiRequiredByPref && activity.cachedFileExists(cache.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setFlag(url, false);
                        } else {
                            // Non-DOWNLOADED unpinned tracks are skipped without marking a change.
                            if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (wifiRequiredByPref && activity.cachedFileExists(cache.fileName)) {
                                activity.audioCacheService.setFlag(url, true);
                            } else {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                        }
                        somethingChanged = true;
                    }
                }
            }

            // True when at least one setFlag or setStatus call was made on the paths above.
            return somethingChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Refresh icons if something changed
            Boolean refreshIcons = (Boolean) result;
            // Cancelled runs never touch the UI; the row refresh also needs the RecyclerView still
            // present.
            if (!isCancelled() && refreshIcons && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty name or when the cache service is not bound; otherwise the name is
     * resolved to a full path by the cache service and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Exactly one of play or pause is visible afterwards. The requested state is ANDed with
     * isCurrentPlaylistPlaying, so playback of another playlist in the service always shows the
     * play button here. The buttons are looked up again if they were never found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Flag indicating whether the state audio track is the one started by current Playlist
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        // Show play button if not playing
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // When the layout has no play button this step is skipped silently.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // Show pause button if playing
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Do nothing
        }
    }

    /**
     * A receiver that tracks player notification broadcasts from {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service currently holds this activity's
            // playlist, so playback of another list never changes this screen.
            if (!isCurrentPlaylistPlaying()) {
                // current list is not the one playing in audio service
                return;
            }

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                // Get the player state from the intent
                String stateName = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the service must send
                // one of the PlaybackState constant names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    case Preparing:
                        // While preparing, the pause button is shown and the bar and time restart
                        // from zero before any position updates arrive.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        // Make the blinking time item display again
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up again here because onStop clears the cached
                        // reference.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        // Display the play icon
                        updatePlayPauseButtons(false);
                        // Make the blinking time item display again
                        resetTimeBlink();
                        // Hide the title unless it already shows "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updatePlayerUi reloads duration and position and starts the
                        // once-per-second polling for the new playback.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        // Make the blinking time item display again
                        resetTimeBlink();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts the blinking time label; any
                        // later state change other than Paused stops it through resetTimeBlink.
                        updatePlayPauseButtons(false);
                        // Start the blinking time display
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }
                // Update the row's playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The adapter is refreshed after every state change so the row showing the playing
                // indicator follows the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                // The same value drives the bar and the time label, so both stay in step without
                // waiting for the polling runnable.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the "no track" string. A non-empty text while the
                // service is stopped is blanked unless the title already reads "no track"; for
                // example a stopped service sending "Song" over a title of "Song" leaves the title
                // empty.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                // setTrackTitle also records the text in statusText, which later checks compare
                // against the "no track" string.
                setTrackTitle(title);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track change
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Follows the playlist manager's replies. LOAD ends in PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * NOT_LOADED triggers an expand from the resource arrays, which ends in PLAYLIST_EXPANDED or
     * ERROR. Both LOADED and EXPANDED adopt the manager's static loaded playlist as the activity's
     * list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // If playlist was loaded...
            if ("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist, before the field is replaced below.
                boolean serviceIsSameActivePlaylist = true;
                // && binds tighter than ||: the result is false when there is no service, or when
                // the service has a playlist that differs from the activity's; a service with no
                // playlist counts as the same. That also guarantees audioService is non-null
                // wherever the flag is used.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsSameActivePlaylist = false;
                }

                // The player loop mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The player shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio272128_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the activity's current list and UI untouched.
                if (loadedPlaylist != null) {
                    // Set the modes of the local playlist from user preference
                    playlist = loadedPlaylist;
                    // The saved user modes override whatever modes were stored with the loaded
                    // list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the view refresh lets the list take over the service's
                    // current track index when the service plays an equivalent list.
                    syncServicePlaylist(playlist);

                    // Refresh UI with loaded playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the updated playlist to local storage
                    savePlaylist();
                    // if the current playlist is the one playing on audio service,
                    // then refresh audio service's reference to the audio list
                    if (serviceIsSameActivePlaylist) {
                        // The service's reference is pointed at the newly loaded object so both
                        // keep sharing one instance.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerUi();

                    // If the player was already playing when user got back to this activity
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }
            // If playlist not loaded...
            else if ("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Populate the track list from tracks embedded in APK
                expandPlaylist();
            }
            // If playlist was expanded...
            else if ("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rules as for PLAYLIST_LOADED; the expanded list is not saved again here and
                // no blink or full player refresh follows.
                boolean serviceIsSameActivePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    serviceIsSameActivePlaylist = false;
                }
                // The player loop mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The player shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the loaded playlist
                Playlist loadedPlaylist = Audio272128_PlaylistManager.getLoadedPlaylist();
                // The progress indicator is hidden below whether or not a playlist was delivered.
                if (loadedPlaylist != null) {
                    // Set the modes of the local playlist from user preference
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Refresh UI with loaded playlist
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // if the current playlist is the one playing on audio service,
                    // then refresh audio service's reference to the audio list
                    if (serviceIsSameActivePlaylist) {
                        // Keeps the service on the same instance as the activity after an expand.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Hide the progress bar
                hideRefreshAction();
            }
            // If the track playlist file was saved...
            else if ("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once saved
            }
            // If there was an error...
            else if ("com.obviZo.Audio272128.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant; only ERROR_EXPANDING has an
                // effect, which hides the refresh progress. A name that is not a constant makes
                // valueOf throw.
                String statusExtra = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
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
     * Hands the given playlist to the audio service, keeping the service's current track
     * selected when the service was playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist targetPlaylist) {
        // Nothing happens unless both the service and the target exist; the service receives the
        // target in every case where it has no playlist of its own.
        if (audioService != null && targetPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // Callers pass the playlist field as target, so this is an identity test for "the
                // service already holds this very object"; in that case the index is left as it
                // is.
                if (servicePlaylist != playlist) {
                    // A service busy with a different list keeps it; the target is not handed
                    // over.
                    if (!servicePlaylist.isSamePlaylist(targetPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the service's
                    // current item; otherwise the current item is looked up in the target, first
                    // as an item and then by URL. Example: index 2 holding a different track than
                    // the service's current one, which sits at row 5 in the target, makes index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackInService = audioService.getCurrentItem();
                        if (trackInService != null) {
                            index = targetPlaylist.indexOf(trackInService);
                            if (index == -1) {
                                index = targetPlaylist.indexOf(trackInService.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // If found same track on different playlist, then navigate to it
                    if (targetPlaylist.isValidIndex(index)) {
                        // An index of -1 or out of range leaves the target's current index
                        // unchanged.
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // Save the updated state of the player
                targetPlaylist.playbackState = audioService.getState();
            }
            // Done when the service had no playlist, when it already held this object, or when the
            // lists matched.
            audioService.setPlaylist(targetPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. When both playlist and service are present it consumes a pending
     * auto-play request, starting the track only if the service is prepared, or paused on another
     * list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // If the recycler view has no adapter...
        if (recyclerView.getAdapter() == null) {
            // Set up the RecyclerView
            int listIconResourceId = R.layout.audio_list_row_audio272128;
            // The adapter receives this activity three times, as context, row-click listener and
            // context-menu creator.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, listIconResourceId));
        }
        else {
            // The cast assumes the adapter installed above is a PlaylistAdapter.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll to saved position
        restoreListPosition();
        // If already playing then select the track
        if (playlist != null && audioService != null) {
            // Example: AutoPlayTrack = 2 and a prepared service plays row 2; an idle, unprepared
            // service plays nothing. In both cases the request is cleared.
            if (autoPlayTrack >= 0) {
                boolean listIsService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean listResumable = audioService.isPrepared();
                boolean listStartable = audioService.isPaused() && !listIsService;
                // A paused service counts only when it holds another list, so a paused track of
                // this same list is not restarted.
                if (listResumable || listStartable) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when nothing was played, so the request is attempted only once
                // here.
                autoPlayTrack = -1;
            } else if (resumeFirstTrack) {
                boolean listIsService = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean listResumable = audioService.isPrepared();
                boolean listStartable = audioService.isPaused() && !listIsService;
                if (listResumable || listStartable) {
                    playTrack(0);
                }
            } else {
                // No pending request: nothing more to do, and resumeFirstTrack is already false.
                return;
            }
            // Reached after either request was handled, so the first-row resume happens at most
            // once.
            resumeFirstTrack = false;
        }
    }

    /**
     * A named preference file, so shuffle and repeat modes are stored apart from the per-activity
     * list position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode yields OFF for a missing key and null only without a preference store,
     * so the fallbacks below apply only in that last case: the playlist's mode first, then the
     * service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // The playlist is preferred over the service because it is the list this screen controls.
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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
     * Reads the row index written by saveListPosition from the activity's own preferences,
     * defaulting to row 0, and scrolls there.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // A saved index beyond the list's size is handed to the layout manager unchanged.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can return to it, plus the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION happens when no row is fully visible, for example on an empty list, so
            // row 0 is stored instead.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds an equivalent playlist, whether it is playing, paused or
     * stopped; the UI code uses it to decide whether service state belongs to this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * started, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obviZo.Audio272128.PlaylistManager.action.SAVE", null, this, Audio272128_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272128_playlist.json");
        // Prepare the static Playlist variable in the service
        Audio272128_PlaylistManager.setPlaylist(playlist);
        // Save while keeping the list loaded
        startService(intent);
    }

    /**
     * Before Android 6.0 writing system settings needs no runtime grant, so the check always
     * passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE is treated as "no phone".
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED, so read-only media counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "audio_event" by lower-casing the activity type.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272128_activity_title);
    }

    /**
     * -1 as the background colour means no swatch, in which case the controls bar keeps its
     * colour; the headline colour is applied either way, with -1 falling back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bkgColor, int headlineColor) {
        // If a swatch is to be used...
        if (bkgColor != -1) {
            toolbarColor = bkgColor;
            LinearLayout toolbar = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // Recolours the buttons, labels and indicators; the shuffle and repeat icons are
        // recoloured again by their own update methods.
        applyColorTheme(headlineColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request codes 1, 2 and 3 are the set-as-sound types passed by setAsSound; each grant maps to
     * the matching RingtoneManager type, and a denial does nothing. The pending request is cleared
     * afterwards in every case, including codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            // Only the first result is read because exactly one permission is requested.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, so a later grant cannot fire an old request.
        pendingType = -1;
        pendingItemId = -1;
    }

    /**
     * Shows a two-button alert dialog.
     *
     * @param message        the message to show
     * @param listener       receives both the OK and the Cancel button clicks
     * @param cancelListener called when the dialog is cancelled
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        // Both buttons report to the same listener, which switches on the button id; dismissing
        // the dialog by back or outside touch calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Step two of setting a sound: records the request, then makes sure storage may be written.
     * Without the permission it either explains first through a dialog or asks directly, using the
     * type (1 ringtone, 2 notification, 3 alarm) as request code; with it, it maps the type to a
     * RingtoneManager constant, starts the work and clears the pending request.
     */
    private void setAsSound(final int type, final int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        // The permission is named by its string, equal to
        // Manifest.permission.WRITE_EXTERNAL_STORAGE.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system says a rationale should be
            // shown, typically after an earlier denial.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Launch a dialog to see if user wants to proceed with request to write to external storage
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is the request code, so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and knows
                                        // which sound type to set.
                                        ActivityCompat.requestPermissions(Audio272128.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // Here the type parameter is used as the request code, which equals pendingType
                // just set above.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Any type other than 1, 2 or 3 starts nothing but still clears the pending request.
            switch (type) {
                case 1:
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared because the request was carried out directly, with no result callback to
            // wait for.
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Step one of setting a sound when system settings cannot be written yet: after the user
     * confirms, the system write-settings screen is opened with request code 50, and
     * onActivityResult resumes with setAsSound once the grant exists.
     */
    private void requestWriteSettings(final int type, final int itemId) {
        pendingType = type;
        pendingItemId = itemId;
        // Launch a dialog to see if user wants to proceed with request to write system settings
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system screen where the
                                // user grants the app permission to change system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obviZo"));
                                // 50 is the code onActivityResult matches to continue the pending
                                // request.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Example chain: a long press on row 4 with the ringtone entry and no settings grant gives
     * requestWriteSettings(1, 4), the user grants it, code 50 arrives here, setAsSound(1, 4) runs,
     * then the storage check and finally startSetRingtone(4, TYPE_RINGTONE).
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                // Permission is re-read rather than trusting the result code, since the settings
                // screen's result code does not tell whether the grant was given.
                if (canWriteSettings()) {
                    // Without a complete pending request the grant is noted but nothing is
                    // started.
                    if (pendingType != -1 && pendingItemId != -1) {
                        setAsSound(pendingType, pendingItemId);
                    }
                } else {
                    pendingType = -1;
                    pendingItemId = -1;
                }
                break;
            default:
                break;
        }
        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps a RingtoneManager type to its display name for messages.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Any other type throws, so callers must pass a RingtoneManager constant, not the
        // context-menu group id.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each when
     * turning shuffle on, updates the icon, persists the mode under "PLAYLIST_MODE" and shows the
     * optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set activity shuffle mode and, if the service has a playlist, the player's shuffle mode too
        Playlist activityPlaylist = null;
        Playlist playerPlaylist = null;
        // Switching to SEQUENTIAL only changes the mode field; no reordering is done here.
        if (playlist != null) {
            activityPlaylist = playlist;
            activityPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activityPlaylist.shuffle();
            }
        }
        // The service's list is handled separately because it may be another object than the
        // activity's.
        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }
        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the player's list unless it has the tracks just shuffled above
                if (activityPlaylist == null || !playerPlaylist.hasSameOrder(activityPlaylist)) {
                    playerPlaylist.shuffle();
                }
            }
        }

        // Update activity indicator icon
        updateShuffleIcon(shuffleMode);

        // Save the setting so next player preserves it
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Persisted so getShuffleMode, which prefers saved preferences, returns this mode
                // from now on.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The menu paths pass null and show no toast; the toolbar button passes a confirmation
        // text.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service through its setter, to the activity's list directly, updates
     * the icon, persists it under "REPEAT_MODE" and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Update activity indicator icon
        updateRepeatIcon(repeatMode);
        // Save the setting so next player preserves it
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved so getRepeatMode, which reads preferences first, reflects the new mode
                // everywhere.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // The stored string must be a ShuffleMode constant name, otherwise valueOf throws.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Inflates the options menu, puts share in the action bar or removes it, and keeps the refresh
     * item only for expandable lists; a progress request made before the menu existed is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Move share icon to action bar if indicated by field
        if (showShareAction) {
            // The share item is shown as an action with its own icon.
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

        // refreshMenuItem is remembered so showRefreshAction/hideRefreshAction can expand and
        // collapse its action view later.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays a progress request recorded by showRefreshAction while the menu did not yet
            // exist.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // refreshMenuItem is nulled so later show requests are only recorded as pending.
            menu.removeItem(R.id.refresh);
        }

        // Handled by the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called before each display of the menu, so the checked submenu entries always reflect the
     * current saved modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update checked items

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem menuItem2 = menu2.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menu2 = menuItem.getSubMenu();
            if (menu2 != null) {
                MenuItem menuItem2;
                // Any mode other than ALL_TRACKS and ONE_TRACK checks "off".
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        menuItem2 = menu2.findItem(R.id.repeat_mode_all);
                        break;
                    case ONE_TRACK:
                        menuItem2 = menu2.findItem(R.id.repeat_mode_single);
                        break;
                    case OFF:
                    default:
                        menuItem2 = menu2.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (menuItem2 != null) {
                    menuItem2.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only commands that set commandHandled return true here; every other item, including the two
     * shuffle entries, also reaches the base class handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean commandHandled = false;
        switch (menuItem.getItemId()) {
            // The shuffle entries change the mode without a toast.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the item is passed to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    commandHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    commandHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    commandHandled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Tell service to stop
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    // The stop is sent as a start command carrying the service's stop action.
                    startService(intent);
                }
                commandHandled = true;
                break;
            // This entry only shows a "no current track" message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                commandHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first because the expand replaces the list and
                // restoreListPosition reads it back afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                commandHandled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text is chosen in order: the service's now-playing text, plus the URL for
                // remote tracks, when the service is prepared; otherwise the activity's current
                // track; otherwise the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }

                    // Append URL if available
                    AudioItem item = audioService.getCurrentItem();
                    // With a remote item the URL is appended after a space, or used alone when no
                    // title text was set.
                    if (item != null && item.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // formatTrackText already wraps the text in the "listening to" string.
                    text = formatTrackText(playlist.getCurrentItem());
                }
                // Example: no prepared service and no current row gives "listening to" with the
                // app's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                commandHandled = true;
                break;
            default:
                break;
        }

        // True tells the framework the item was consumed.
        if (commandHandled) {
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds an empty playlist with the fixed id, automatic source, saved modes and this class as
     * owner, places it in the manager's static slot and starts an EXPAND intent with the resource
     * arrays of track files, titles, descriptions and types. The manager fills that playlist and
     * replies with PLAYLIST_EXPANDED or ERROR. The refresh progress is shown until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.obviZo.Audio272128.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272128_PlaylistManager.class);

        // Create the playlist here so it can be manipulated before being saved
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id is used when the list is built directly in onCreate, which lets
        // isSamePlaylist match either version.
        builder.id = "Audio272128/playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // Must happen before startService so the manager finds the playlist when it handles the
        // intent.
        Audio272128_PlaylistManager.setPlaylist(builder.build());

        // Resource ids, not contents, are sent; the four arrays are read by the manager.
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272128_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272128_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272128_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272128_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272128_playlist.json");
        // Asks the manager to save the expanded list to "Audio272128_playlist.json", so
        // PLAYLIST_EXPANDED does not save again.
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // If the menu does not exist yet, this only records the request for onCreateOptionsMenu.
        showRefreshAction();
    }

    /**
     * Starts a LOAD of "Audio272128_playlist.json" in the playlist manager; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.obviZo.Audio272128.PlaylistManager.action.LOAD", null, this, Audio272128_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272128_playlist.json");
        // Callers pass 86400000 (24 × 60 × 60 × 1000) or 0 as the MAX_AGE_MILLISECS extra.
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The text is stored in statusText even when the view is missing, because other methods
     * compare statusText with the "no track" string and the instance state saves it.
     */
    private void setTrackTitle(final String title) {
        // Stored first so the value survives even if the view lookup fails.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The label is looked up lazily because the controls are inflated from a stub and the
     * reference may be cleared.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Builds the share text for an item: title, then an optional "(artist, album, year)" part made
     * of the non-empty fields, then the URL for remote items; without a title only the URL is
     * used. Example: title "Song", artist "Band", no album, year "1999", remote, gives "Song
     * (Band, 1999)" followed by a space and the URL, then wrapped in the "listening to" string.
     */
    private String formatTrackText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            if (title != null && title.length() > 0) {
                trackText = title;
                boolean artistExists = artist != null && artist.length() > 0;
                boolean albumExists = album != null && album.length() > 0;
                boolean yearExists = year != null && year.length() > 0;
                // The parentheses appear only when at least one of the three fields is non-empty,
                // so no empty "()" is produced.
                if (artistExists || albumExists || yearExists) {
                    trackText += " (";
                    if (artistExists) {
                        trackText += artist;
                        if (albumExists) {
                            trackText += ", " + album;
                        }
                        if (yearExists) {
                            trackText += ", " + year;
                        }
                    } else if (albumExists) {
                        trackText += album;
                        if (yearExists) {
                            trackText += ", " + year;
                        }
                    } else if (yearExists) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // Remote tracks get their URL appended; local tracks never do.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                // Titleless items fall back to the bare URL, which is empty-checked so a missing
                // URL leaves the text empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackText = item.url;
                }
            }
        }
        // Empty text is returned as "" so callers can substitute the app-name fallback.
        return trackText.length() == 0 ? "" : getString(R.string.listening_to, trackText);
    }

    /**
     * Works out the primary tint (tintColor) and secondary tint (secondaryTintColor), then applies
     * them: primary to play, pause, prev, next, title and both time labels, secondary to the
     * shuffle and repeat indicators.
     */
    private void applyColorTheme(int headlineColor) {

        // Use default icon color depending on the toolbar theme
        if (headlineColor == -1) {
            // With -1 and a toolbar theme attribute, the theme's primary text colour becomes the
            // tint; without the attribute the current tintColor is kept.
            int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                // Get the primary color from the toolbar theme
                headlineColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                tintColor = headlineColor;
            }
        } else {
            // A swatch colour replaces the tint directly.
            tintColor = headlineColor;
        }

        // Apply the secondary color from the toolbar theme
        secondaryTintColor = tintColor;
        // The secondary tint starts equal to the primary and is replaced by the toolbar theme's
        // secondary colour when the theme attribute exists.
        int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), tintColor);
        }

        // Set the play button color to primary color
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the pause button color to primary color
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the playing title text color to primary color
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        // Set the playing time text color to primary color
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(tintColor);
        }
        // Set the Prev button color to primary color
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the Next button color to primary color
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the shuffle button color to secondary color
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the repeat button color to secondary color
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
        }
        // Set the total time text color to primary color
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Shows the shuffle indicator as on (primary tint) or off (secondary tint).
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorRes;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorRes = secondaryTintColor;
                    break;
                // SHUFFLE keeps the current drawable and only switches to the primary tint.
                case SHUFFLE:
                    colorRes = tintColor;
                    break;
                // Any other mode is drawn like SEQUENTIAL and returns early.
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Picks the repeat drawable (the "one" variant for ONE_TRACK) and tints it with the primary
     * colour when repeat is on, the secondary colour when off.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorRes;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRes = secondaryTintColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRes = tintColor;
                    break;
                // ALL_TRACKS uses the plain repeat drawable; only the tint tells it apart from
                // OFF.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter after the switch replaces this filter, so
                    // ALL_TRACKS ends up in tintColor.
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    colorRes = tintColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            // Applies the tint chosen in the switch with SRC_IN so the icon keeps its shape.
            indicator.setColorFilter(colorRes, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tears down what onStart set up: saves an expandable list unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the three
     * receivers, drops cached view references and collapses the refresh progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save expanded playlist to storage unless it is already being saved or expanded
        if (playlistExpandable && !Audio272128_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is busy, so a save is not started on top of a running save
            // or expand.
            savePlaylist();
        }
        // cancel(true) also interrupts the background thread, and onPostExecute will not run for a
        // cancelled task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the player service
        if (serviceBound || bindStarted) {
            // Unbinds even when only bindStarted is set, matching the bind request made in onStart
            // or playTrack.
            unbindService(playerConnection);
            serviceBound = false;
            bindStarted = false;
        }
        // cacheBound was set by the bind request itself, so this releases a bind that never
        // reached onServiceConnected too.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Stop receiving broadcasts from AudioService
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        // Stop receiving broadcasts from SetRingtoneService
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Stop receiving broadcasts from the playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The title and seek bar references are dropped so they are looked up again when the
        // activity becomes visible.
        titleView = null;
        seekBar = null;
        // Also clears startProgressPending, so a stopped activity does not show stale progress.
        hideRefreshAction();
    }

    /**
     * For expandable lists, resets ads and asks the manager's status: EXPANDED triggers a fresh
     * expand, SAVED triggers a load accepting a file up to 24 hours old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists built from resources need no reload after a restart.
        if (playlistExpandable) {
            AdManager.reset();

            // The status is read from the manager, which holds the expand/save state between
            // screen visits.
            PlaylistStatus status = Audio272128_PlaylistManager.checkStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Populate the track list from tracks embedded in APK
                expandPlaylist();
                // Returning here skips the load, since the expand rebuilds and saves the list.
                return;
            }
            // ...otherwise, if the playlist has been saved...
            if (status == PlaylistStatus.SAVED) {
                // Load the playlist into memory
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Uses the framework's managed dialogs: id 2 is the track info dialog and id 3 the "getting
     * track info" progress. Each is created once and reused; removeDialog forces it to be created
     * again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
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
                break;
            // Indeterminate because the fetch gives no progress figures.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the running fetch and removes the dialog,
                        // so a later request starts a new fetch in onPrepareDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // Removed so the next showDialog(3) creates and prepares a fresh
                            // progress dialog.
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
     * For id 2 it fills the info views from the trackInfo* fields; for id 3 it starts the
     * background fetch for trackInfoItem. Since prepare runs on every showDialog, showing id 3 is
     * what starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fields are filled only while showingTrackInfo is set, so a prepare after the user
        // dismissed it leaves the views alone.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the "no title" text instead of a blank line.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Each section hides its heading, separator and text when its value is empty;
                // applyTrackInfo clears artist, album and year, so those stay hidden on its path.
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionText = showInfoSection(R.id.description_heading, R.id.description_line,
                        R.id.description_text, trackInfoDescription);
                // Scrolling is restored only when a description is shown.
                if (descriptionText != null) {
                    // Restore the scroll position of the info dialog
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog's layout is done;
                        // scrolling earlier would have no content height to scroll in.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // A null item means nothing is pending, so the progress dialog is removed below
            // instead of starting a task.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are read with MetadataTask2; every other item goes to AssetInfoTask
                // (bundled assets) or MetadataTask (remote URLs).
                if (item.streamType.isLive()) {
                    // The stream task runs only when isNewHtml reports the URL as new; otherwise
                    // the dialog shows the item with empty metadata straight away.
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        MetadataTask2 streamTask = new MetadataTask2(new Audio272128$16(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    // TrackInfo2.empty() makes applyTrackInfo take its path without stream
                    // metadata.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                trackInfoItem = item;
                Audio272128$17 listener = new Audio272128$17(this, item);
                // Assets are opened through the AssetManager, so the task receives a file
                // descriptor rather than a URL.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and url "song.mp3" give "tracks/song.mp3"; a
                        // null or empty folder gives "song.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd needs an uncompressed asset; otherwise it throws IOException,
                        // which lands in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the pending state is cleared so no stale fetch is reported,
                        // and the follow-up runnable is posted instead of running inside this
                        // prepare callback.
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio272128$18(this, item));
                        }
                        return;
                    }
                }
                // Remote, non-live tracks are read from their URL.
                MetadataTask remoteTask = new MetadataTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // Posted so the dialog is removed after this prepare callback returns.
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

    /**
     * Shows or hides one heading/line/text group of the track info dialog.
     *
     * @return the text view when it was filled and shown, otherwise null
     */
    private TextView showInfoSection(int headingId, int lineId, int textId, String text) {
        // Assumes trackInfoView exists; it is called only from the id 2 path, which checks it
        // first.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // A null or empty value hides all three views of the section.
        if (text != null && text.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
                textView.setText(text);
                textView.setVisibility(View.VISIBLE);
                return textView;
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
        // Null either when the section was hidden or when the text view is missing from the
        // layout.
        return null;
    }

    /**
     * Expands the refresh item's action view as progress, or, before the menu exists, records the
     * request in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Collapses the progress view if the menu exists and always drops any pending request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu so a later onCreateOptionsMenu does not show stale progress.
        startProgressPending = false;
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegated to the shared static helper with the "material" style key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up views and list, restores saved state, reads the auto-play request, then either
     * starts a playlist load or builds the list directly from resources; binding to the services
     * waits for onStart. Colours start from the toolbar theme until a swatch arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272128_activity_title);

        // Inflate the controls stub
        ViewStub castStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub is inflated once here; the lazy lookups elsewhere find the inflated
        // buttons by their ids.
        if (castStub != null) {
            castStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id it has in its own file.
            castStub.setInflatedId(-1);
            View inflatedStub = castStub.inflate();
            // A null inflation result hides the stub.
            if (inflatedStub == null) {
                castStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are also cached in fields because updatePlayPauseButtons
        // toggles them often.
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
        // Prev, next, shuffle and repeat all route to onClick, which switches on the view id.
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) repeat.setOnClickListener(this);

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist in the layout; the calls below would fail if it did not.
        recyclerView.setHasFixedSize(true);

        // The same layout manager serves saveListPosition and restoreListPosition.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only once per instance.
        if (themeId == -1) {
            themeId = AppUtils.getAccentColor(this);
        }

        // Becomes true when the track info dialog was showing or a fetch was pending, which makes
        // the load below accept no cached age.
        boolean needPlaylistLoad = false;

        if (savedInstanceState != null) {
            // The restored flag also seeds needPlaylistLoad.
            needPlaylistLoad = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needPlaylistLoad;
            lastInfoHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was under way, so a fresh load is needed too.
            if (trackInfoItem != null) {
                needPlaylistLoad = true;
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
            // These three flags restore the refresh-progress state and expandability saved by
            // onSaveInstanceState.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play track if indicated
        Intent myIntent = getIntent();
        if (myIntent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }
        // The first-row resume is always off on creation.
        resumeFirstTrack = false;

        // If no load in progress...
        if (!Audio272128_PlaylistManager.isLoadingOrExpanding(this)) {
            // If the activity is expandable...
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272128_track_types, R.array.Audio272128_track_files);
            // needRefreshAction is set for the menu, which may be created later.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a stored playlist up to 24 hours old (86400000 ms) is accepted; with
                // track info showing or pending the limit is 0.
                long maxAgeMillis = !showingTrackInfo && !needPlaylistLoad ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMillis);
            }
            // Otherwise, if the activity has fixed list of resources:
            else {
                // Fixed lists are built synchronously from the four resource arrays, so no manager
                // round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272128/playlist_26";
                // The builder returned by addTracks carries the tracks and receives the remaining
                // settings.
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio272128_track_files,
                        R.array.Audio272128_track_titles,
                        R.array.Audio272128_track_descriptions,
                        R.array.Audio272128_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                // Modes come from the saved preferences through getShuffleMode/getRepeatMode,
                // which fall back to the service or defaults only without a preference store.
                playlist = resourceBuilder.build();
                // ...and immediately display the playlist
                refreshPlaylistView();
            }
        } else {
            // While a load or expand is already running, expandability is recomputed only on a
            // fresh start; after recreation the restored value is kept. The running operation's
            // broadcast delivers the list later.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272128_track_types, R.array.Audio272128_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows progress for an expand that started before this instance existed.
            if (Audio272128_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is remembered in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the toolbar theme colours; onToolbarSwatchReady may replace them later.
        applyColorTheme(-1);
    }

    /**
     * A delayed ad load reloads into the same container as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds to AudioService and AudioCacheService unless already bound or binding, registers the
     * audio, ringtone and playlist-manager receivers once each, and refreshes the player UI; the
     * service-dependent parts of that refresh are redone in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start so a preference change made elsewhere takes effect when returning.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // If the audio service is not already bound...
        if (!serviceBound && !bindStarted) {
            // Marked before binding so a second onStart before the connection does not bind twice.
            bindStarted = true;
            Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action
            // and player type 0.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The bind result is stored, so a refused bind leaves cacheBound false and onStart
            // tries again next time.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast intents during this lifetime for this object
        if (audioServiceReceiver == null) {
            // The receiver is created only when null, and onStop nulls it after unregistering, so
            // each start registers exactly one.
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register for setRingtone intents during lifetime of this object
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager broadcasts for this object
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272128.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the service connects, so the first pass usually shows the "no track" state
        // until onServiceConnected refreshes it.
        updatePlayerUi();
    }

    /**
     * Stops the blink and makes the time label visible; it needs the label to have been found
     * already.
     */
    private void resetTimeBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Two states: when the service holds this playlist the seek bar is enabled and loaded with
     * duration, position and time labels, polling starts while playing, and user drags seek the
     * service; otherwise everything is reset to zero and the title shows "no track".
     */
    private void updatePlayerUi() {

        // Looked up on every call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the service is playing the current Playlist...
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // Enabled even before the service is prepared; without a prepared track the bar
                // just shows zero.
                seekBar.setEnabled(true);
                // If a track is set on the service...
                if (audioService.isPrepared()) {
                    // Set the seekbar total time
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no meaningful
                    // title is shown: no view found yet, no text, or the "no track" text.
                    if (titleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the seekbar using the service
                    String positionText;
                    // -1 means the position is unknown; bar and label then show zero.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    // -1 for the duration shows "0:00" as the total.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-per-second position polling of progressRunnable.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags react; programmatic setProgress calls from polling and
                        // broadcasts are ignored, so they do not loop back into seeks.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { /* Do nothing */ }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { /* Do nothing */ }
                });
                // Reached only when the service holds this playlist; the method returns before the
                // reset below.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Otherwise, the service has a different playlist or none
            seekBar.setEnabled(false);
            // The reset runs whenever the service holds another playlist, none, or is not bound.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Make the blinking time item display again
            resetTimeBlink();
            // Update the row's playing indicator
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the list position on every pause, so returning scrolls back to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Also stores the playback state and current index when a playlist exists.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining the instance; the base class supplies the
     * retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track-info fetch and drops the service reference so later code treats the
     * service as gone, then stops the blink timer.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        // Cleared so no pending fetch is carried forward by this instance.
        trackInfoItem = null;
        audioService = null;
        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Routes the control buttons by view id; transport commands are sent to the service as start
     * commands carrying its own action strings.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vid = v.getId();
        Intent intent;
        switch (vid) {
            case R.id.play:
                // Play hands the activity's list to the service and starts playback at the list's
                // current index, even if the service was on another list.
                if (audioService != null) {
                    // From here on the service plays the activity's list, so
                    // isCurrentPlaylistPlaying becomes true.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used only without a playlist; with one, the list's current index is
                    // sent as is.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // When the service plays this list, prev goes through the service; otherwise only
                // the activity's selection moves back, without playing.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Otherwise, move activity UI index back
                else if (playlist != null) {
                    // The rows are refreshed so the new current row is highlighted.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                // Same split as prev: service command when this list is loaded there, local
                // selection change otherwise.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // If the audio service is not active, navigate the user
                else if (playlist != null) {
                    // MANUAL marks the advance as a user action.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // Toggles between SEQUENTIAL and SHUFFLE using the saved mode as current value and
            // confirms with a toast.
            case R.id.indicator_shuffle:
                // If shuffle is sequential...
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                // Otherwise, shuffle is random...
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a confirmation
            // toast.
            case R.id.indicator_repeat:
                // Rotate repeat state: OFF, ONE, ALL
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text and reused; setText then changes it for each
                // message.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handles context menu picks by group id; the item id carries the row index given in
     * onCreateItemContextMenu. Groups 1-3 set a sound, 4 shares, 6 shows info, 11 downloads and
     * plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds
     * to zero and 19 deletes the cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // An item id of -1 is not a row, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        Intent intent = null;

        // Every listed group returns true below, even when its checks do nothing; unknown groups
        // go to the base class.
        switch (item.getGroupId()) {

            // The settings grant is checked before the storage permission: with it, setAsSound
            // runs directly; without it, requestWriteSettings asks first and the flow resumes in
            // onActivityResult.
            case 1:
                if (showRingtoneMenu) {
                    // The same pattern repeats for groups 2 and 3 with their own type numbers.
                    if (canWriteSettings()) {
                        setAsSound(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            // Sharing formats the row's track; an empty text falls back to the app name.
            case 4:
                if (showShareMenu) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = formatTrackText(audioItem);
                            // Empty when the item has neither title nor URL.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Storing the item before showDialog(3) matters: onPrepareDialog reads trackInfoItem
            // to start the fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Show info dialog
                        trackInfoItem = audioItem;
                        // The progress dialog's prepare callback starts the fetch.
                        showDialog(3);
                    }
                }
                break;

            // Download-and-play applies only to remote, non-live tracks. A play intent naming the
            // row, playlist id, manager prefix and title is built, with a pending LOAD intent for
            // the saved playlist attached, and it is wrapped in a PendingIntent handed to the
            // download.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    // Live streams and local tracks are ignored for downloading.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // A fresh request code per PendingIntent keeps them from matching earlier
                        // ones created by this menu.
                        int downloadId = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        final String name = audioItem.title;
                        // The service class is named directly because audioService may be null
                        // here.
                        intent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            intent.putExtra("com.obviZo.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272128_PlaylistManager.getIntentFilterBaseTag());
                        // Provide the title for operation as it appears in user feedback
                        if (name != null && !name.isEmpty()) {
                            intent.putExtra("com.obviZo.extra.TITLE", name);
                        }
                        // Construct the playlist load intent and place that into service intent
                        Intent playlistLoadIntent = Audio272128_PlaylistManager.buildLoadPlaylistIntent(this, "Audio272128_playlist.json");
                        // The load intent travels inside the play intent as a PendingIntent extra.
                        intent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        // Flags 0 with a new request code each time.
                        PendingIntent playIntentResult = PendingIntent.getService(this, downloadId, intent, 0);
                        if (playIntentResult != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the same URL, auto-play flag and play PendingIntent is
                            // sent.
                            if (audioCacheService != null) {
                                boolean autoPlay = true;
                                audioCacheService.download(audioItem.url, false, autoPlay, playIntentResult);
                            } else {
                                // The application context is used so the intent is not tied to
                                // this activity.
                                intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", playIntentResult);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download: remote, non-live tracks only, through the bound cache service when
            // present or a DOWNLOAD intent with auto-play off otherwise.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        // Use the service to download in case the user navigates away
                        if (audioCacheService == null) {
                            intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        // Service is active, so use its reference method
                        else {
                            audioCacheService.downloadIfAbsent(audioItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing is done.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the row the same way as a row tap.
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop apply only when this row is the service's current track of this list;
            // auto-play is switched off first.
            case 16:
                if (audioService != null && playlist != null) {
                    // isCurrentIndex compares against the activity's list, which is shared with
                    // the service after reconciliation.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Same condition as pause, sending the stop action instead.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind: the service seeks to 0 only when this row is its current track, while the
            // cache service resets the row's stored progress in any case; rows are refreshed when
            // either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isServiceTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        isServiceTrack = true;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // The seek happens without a play command, so a paused track stays paused
                        // at zero.
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null) {
                        // The stored progress is keyed by the row's URL.
                        audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                    }
                    // Skipped only when neither the seek nor the progress reset took place.
                    if (isServiceTrack || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting the cached copy uses the bound service when present, otherwise a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Use the service if available
                        if (audioCacheService == null) {
                            intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                        // Service is active, so use its reference method
                        else {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            // Groups not listed here belong to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed, even when its checks stopped it.
        return true;
    }

    /**
     * Start playing the track corresponding to the specified row index.
     *
     * @param index The row index of the track to play.
     */
    private void playTrack(int index) {
        // Save the activity's playlist index
        if (playlist != null) {
            // The activity's current index is set first, even when the item turns out to be
            // missing or no service is bound.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = null;
        AudioItem audioItem = null;
        // The item is taken from the adapter, so the index refers to the displayed rows.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Item to play
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        // Without an item, only the index change above remains.
        if (audioItem == null) {
            return;
        }

        // Without a service nothing is played; onServiceConnected handles pending auto-play once
        // it connects.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio272128.this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title reference makes the next setTrackTitle look the view up again.
            titleView = null;
            // When not yet bound, the play intent doubles as the bind intent; otherwise the UI
            // refreshes immediately.
            if (!serviceBound) {
                bindStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Plays the track of the selected row.
     *
     * @param index The row index.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds a header and entries only for a valid row; the group ids used here (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share) are the ones onContextItemSelected switches on, and every
     * entry's item id is the row index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track entries added by PlaylistAdapter follow the info entry and use the
                // same row index.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, index);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // If the ringtone menu is enabled and device has a phone
            if (showRingtoneMenu && hasPhone()) {
                // The ringtone entry is offered only on devices with a phone, matching the check
                // in startSetRingtone.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            // If the notification menu is enabled
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            // If the alarm menu is enabled
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            // If the share menu is enabled
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Saves the track info dialog state, the refresh flags, expandability and the title text for
     * onCreate to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only written when a fetch is pending, so onCreate sees null otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // previous value is kept but not saved.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills the track info dialog fields from the item and the stream metadata.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo2 trackInfo) {
        String shoutcastText;
        // Stream metadata is used only when it is neither null nor the TrackInfo2.empty()
        // instance; identity comparison is used.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the item title, a blank line and the
                // song title, such as "Radio", empty line, "Song".
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Five lines: online/offline status from streamStatus (non-zero is online), current
            // and unique listeners, peak, maximum and bitrate.
            shoutcastText = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so their sections are hidden; the description comes
        // from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // The task fields are cleared at once, and the UI work is posted to the handler.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (handler != null) {
            // The posted work removes the progress dialog, fills the fields, resets the scroll
            // position and shows the info dialog, in that order, so the new dialog is prepared
            // with the new values.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dismiss the progress dialog if showing
                    removeDialog(3);
                    // Filled before showDialog(2) because onPrepareDialog reads these fields.
                    applyTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastInfoHtml.
     */
    private boolean isNewHtml(String url) {
        // With lastInfoHtml null, every non-null URL counts as new.
        boolean isNewHtml = url != null && !url.equals(lastInfoHtml);
        return isNewHtml;
    }
}
