/*
 * Runs an Android audio playlist screen: a track list in a RecyclerView, a control bar with play,
 * pause, previous, next, shuffle, repeat, a seek bar and time labels, and per-track long-press
 * actions such as download, share, track info and setting a ringtone. Playback lives in a bound
 * AudioService and caching in a bound AudioCacheService; the activity binds both in onStart and
 * unbinds them in onStop, and talks to them through direct calls and started-service intents. The
 * playlist is either built at once from resource arrays or requested from the playlist manager
 * service, whose LOAD, EXPAND and SAVE answers come back as local broadcasts handled by
 * PlaylistManagerReceiver. Most service-driven UI updates are gated by isPlayingCurrentPlaylist,
 * so playback state changes this screen only while the service holds this activity's playlist.
 * Shuffle and repeat modes persist in shared preferences and are pushed to both the local and the
 * service playlist.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control bar, and its own item-click listener and
 * context-menu creator for PlaylistAdapter, so row taps and long-press menus come back to
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
@SuppressWarnings("unused")
public class Audio272153 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean initialized = true;
    /**
     * One ParentHelper shared by every instance of this activity and consulted only in
     * isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether new text may overwrite it, and it survives
     * recreation under the StatusText key.
     */
    private String statusText;
    /**
     * Set when the audio service connects and cleared only in onDestroy, so after onStop unbinds
     * it can still hold the last service object; most code null-checks this field rather than
     * relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True as soon as bindService for the cache service returns true in onStart, before the
     * connection callback runs, and reset when unbinding in onStop or on disconnect.
     */
    private boolean cacheBound;
    /**
     * Null until cacheConnection reports in; the context-menu actions fall back to starting
     * AudioCacheService with explicit intents while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started on every cache-service connection and cancelled in onStop.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Content view of the track-info dialog (id 2), inflated in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description, saved with the instance state and reapplied
     * after the dialog is filled; showTrackInfo resets it to 0 for newly fetched info.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track-info dialog, filled by applyTrackInfo and kept in the instance
     * state so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a fetch is pending, is saved under
     * GettingTrackInfo and makes onCreate treat the dialog as showing.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the info dialog; cancelled by the progress dialog's cancel listener and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's url by isDifferentHtml; when they are equal the metadata fetch
     * is skipped and the dialog opens with empty stream details.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the manager
     * service; it enables the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true and no auto-play index is set, track 0 is played once both the playlist and the
     * service are available; onCreate clears it and both places that act on it clear it again.
     */
    private boolean pendingRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action whose expanded action view serves as the progress animation; null before the
     * menu is built or when the action has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it; kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is up; it gates filling that dialog in
     * onPrepareDialog and is restored in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist; after onServiceConnected adopts the service's copy this can be the
     * very object the service holds, so edits here also reach the service.
     */
    private Playlist playlist;
    private AdViewHolder cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to AppUtils.getAppName when building the fallback share text; -1 until onCreate fills
     * it.
     */
    int defaultShareTextId = -1;

    /**
     * Request code of a ringtone action waiting on a permission step (1 ringtone, 2 notification,
     * 3 alarm); -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Despite its name, this receives the playlist index chosen in the context menu and is later
     * passed as the item index to startSetRingtoneService; -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    @SuppressWarnings("FieldCanBeLocal")
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable Toast, created on first use, so each new message replaces the text of the same
     * toast instead of queueing a new one.
     */
    private Toast toast = null;
    /**
     * Starting tints for the controls until applyThemeColors resolves theme or swatch colors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind request in flight
     * so onStart and playTrackAt do not bind twice and onStop knows to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu; each one gates both adding its menu entry and acting
     * on a selection of it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Visibility the next blink tick applies to the current-time label before flipping the flag.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; consumed once by whichever of
     * onServiceConnected and refreshPlaylistView first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when the AudioService bind completes: stores the service, refreshes the controls and
     * blink, reconciles the activity and service playlists, then performs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is a ServiceBinder whose service reference is read with get() and cast to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so on a first connect it reflects the
            // service's existing playlist; refreshPlaylistView and playTrackAt update the UI again
            // afterwards.
            updatePlaybackUi();
            // Restores the paused look on reconnect, since the receiver only starts the blink when
            // a Paused state change is delivered while it is registered.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
                    startBlink(Audio272153.this);
                }
            }
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three outcomes: a non-empty copy of the same playlist in the service is
                    // adopted so both sides share one object and one current index; a different
                    // non-empty playlist is left alone; no playlist or an empty one is replaced
                    // with the activity's.
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An explicit auto-play index wins over pendingRefresh, and both are cleared
                    // so the play request is sent only once.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingRefresh = false;
                    }
                    else if (pendingRefresh)
                    {
                        playTrackAt(0);
                        pendingRefresh = false;
                    }
                }
            }
            // The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
            // back to the playlist or the service that were just set up.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is up, points it at the shared audio_cache.dat file, passes the
     * activity-specific cache file name to mergeAndDelete, and starts a CacheRefreshTask to bring
     * the rows' cache states in line with the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272153_cache.dat");

            // A new task for each connection; onStop cancels the previous one before unbinding.
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio272153.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Each tick applies timeBlinkVisible and then flips it: starting from false, the first tick
     * hides the current time, the second shows it, and so on until stopTimeBlink stops the timer
     * and forces the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays and stops rescheduling itself as
     * soon as isPlaying is false; updatePlaybackUi posts it again when playback is (re)shown.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int n = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means the service has no position yet; the label then
                // shows 0:00.
                if (n != -1)
                {
                    seekBar.setProgress(n);
                    setCurrentTime(TimeFormatter.format(n));
                }
                else
                {
                    seekBar.setProgress(n);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Posted through the seek bar, so the next tick runs on the UI thread one
                    // second later.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Runs off the UI thread and reconciles the cache service's per-url records with the playlist:
     * pinned flags and DOWNLOADED states are checked against the files on disk, queued items may
     * start downloading, stale PLAYING or STREAMING marks are reset, and the service's current
     * item gets its live state. It returns whether anything changed so onPostExecute can redraw
     * the list once.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the task reads everything through this reference.
         */
        Audio272153 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean shouldRefresh;

            Playlist currentPlaylist = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Read once per run; when caching is not allowed, hasFile below is false for every
                // item, so every pinned flag is cleared and every DOWNLOADED entry falls back to
                // NONE.
                boolean isCacheAllowed = NetworkState.isCacheAllowed();
                boolean isAutoDownload = NetworkState.isDownloadAllowed();
                // With a service the pass also tracks playback state and auto-download; the else
                // branch only does the file checks.
                if (activity.audioService != null)
                {
                    // When the service holds a different playlist, isPlaying is false and the
                    // current item is AudioItem.empty(), which keeps the playback-state step at
                    // the bottom of the loop from running for any row.
                    boolean isPlaying = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    shouldRefresh = false;
                    for (int i = 0; i < trackCount; ++i)
                    {
                        // Checked per item so onStop's cancel(true) ends a long pass early; a
                        // cancelled task goes to onCancelled, which does nothing, instead of
                        // onPostExecute.
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.url;
                        boolean isCurrentItem = item.isSame(currentItem);
                        // Only urls for which isDownloaded is true have their cache record
                        // inspected; others go straight to the playback-state step.
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // Pinned records are only unpinned here, when their file is gone,
                            // while a DOWNLOADED record whose file is present becomes pinned; both
                            // cases mark a refresh.
                            if (cacheItem.pinned)
                            {
                                // If the file is no longer cached, remove the flag.
                                boolean hasFile = isCacheAllowed && hasCachedFile(activity, cacheItem.fileName);
                                if (!hasFile)
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    shouldRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Make sure cache state is actually valid.
                                boolean hasFile = isCacheAllowed && hasCachedFile(activity, cacheItem.fileName);
                                if (hasFile)
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                shouldRefresh = true;
                            }
                            // Reads the state from the record fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads start only when auto-download is allowed and the
                            // item is remote and not a live stream.
                            if (isAutoDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isRemote() && !item.streamType.isLive())
                                {
                                    activity.cacheService.downloadIfAbsent(item.url);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item on this playlist is set to STOPPED, so
                                // only the current row keeps a live state.
                                if (!isPlaying || !isCurrentItem)
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    shouldRefresh = true;
                                }
                            }
                        }
                        // The current row's state comes from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and a stopped service leaves the
                        // record as it is.
                        if (isPlaying && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                shouldRefresh = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                shouldRefresh = true;
                            }
                        }
                    }
                }
                else
                {
                    // Same file checks as above without playback state or auto-download, as there
                    // is no service to ask.
                    int trackCount = currentPlaylist.size();
                    shouldRefresh = false;
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.url;
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                // If the file is no longer cached, remove the flag.
                                boolean hasFile = isCacheAllowed && hasCachedFile(activity, cacheItem.fileName);
                                if (!hasFile)
                                {
                                    activity.cacheService.setFlag(uri, false);
                                    shouldRefresh = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // Make sure cache state is actually valid.
                                boolean hasFile = isCacheAllowed && hasCachedFile(activity, cacheItem.fileName);
                                if (hasFile)
                                {
                                    activity.cacheService.setFlag(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                shouldRefresh = true;
                            }
                        }
                    }
                }
            }
            else
            {
                shouldRefresh = false;
            }
            return shouldRefresh;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // doInBackground returns an autoboxed boolean, so the result casts to Boolean.
            Boolean shouldRefresh = (Boolean) result;
            if (!isCancelled())
            {
                // notifyDataSetChanged redraws every row, because the task does not record which
                // urls changed.
                if (shouldRefresh && activity.recyclerView != null)
                {
                    RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False for an unbound cache service or a null or empty file name; otherwise asks the cache
     * service for the full path of the file and checks that it exists on disk.
     */
    private static boolean hasCachedFile(Audio272153 activity, String fileName)
    {
        return activity.cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(activity.cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Stores the text in statusText even when no title view is found, so later no_track
     * comparisons and the saved state see it; the view is looked up lazily and cached until onStop
     * or playTrackAt clears it.
     */
    private void setTrackTitle(String statusText)
    {
        this.statusText = statusText;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Zeroes the seek bar and shows 0:00, looking the seek bar up again first when onStop has
     * dropped the cached reference.
     */
    private static void resetPlaybackProgress(Audio272153 activity)
    {
        if (activity.seekBar == null)
        {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
        {
            activity.seekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }

    // Blink the current time while paused.
    private static void startBlink(Audio272153 activity)
    {
        if (activity.blinker != null)
        {
            activity.blinker.start();
        }
    }

    /**
     * Stops the timer and forces the label visible, since the last tick may have hidden it; does
     * nothing until currentTimeView has been looked up.
     */
    private void stopTimeBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // In API version 23, we'll need to request permission.
    private boolean canWriteSettings()
    {
        // Below API 23 (M) writing system settings needs no runtime grant, so the answer there is
        // true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted()
    {
        // Ringtone copies go to external storage, so startSetRingtoneService checks this first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the request code requestWriteSettingsAndSet uses for the write-settings
        // screen; the resultCode is ignored and canWriteSettings is asked again instead.
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    // Resumes the same ringtone request with its storage-permission step; with
                    // nothing pending, a grant has no further effect.
                    if (pendingPermissionCode != -1 && pendingRingtoneType != -1)
                    {
                        requestStoragePermissionAndSet(pendingPermissionCode, pendingRingtoneType);
                    }
                }
                else
                {
                    // Still not allowed: the pending request is dropped so a later permission
                    // result cannot act on it.
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to build the full playlist from the four track resource
     * arrays and save it to Audio272153_playlist.json, then starts the refresh animation; the
     * outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast in PlaylistManagerReceiver, which
     * stops the animation.
     */
    private void expandPlaylist()
    {
        Intent appIntent = new Intent("com.obviZo.Audio272153.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio272153_PlaylistManager.class);

        // Built without addTracks and carrying this activity's id, modes and owner name, this
        // playlist becomes the manager's current one before the request; onCreate gives its fixed
        // playlist the same id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272153/playlist_35";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio272153_PlaylistManager.setCurrentPlaylist(builder.build());

        appIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272153_track_files);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272153_track_titles);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272153_track_descriptions);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272153_track_types);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272153_playlist.json");
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(appIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager service to load the saved playlist file, passing maxAge in milliseconds;
     * the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist. Callers pass one day (24*60*60*1000 = 86,400,000) or 0.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent appIntent = new Intent("com.obviZo.Audio272153.PlaylistManager.action.LOAD", null, this,
                Audio272153_PlaylistManager.class);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272153_playlist.json");
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(appIntent);
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then scrolls to the saved position and performs any pending auto-play;
     * it does nothing before onCreate has found the RecyclerView.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio272153));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Auto-play needs both the playlist and the service; without the service the index is kept
        // for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() || (isPaused() && !isSame): a stopped service always starts
                // the track, a paused one only when paused on another playlist, and a playing
                // service is left alone; the index is consumed either way.
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to play, and pendingRefresh is
                // already false.
                if (!pendingRefresh)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrackAt(0);
                }
            }
            pendingRefresh = false;
        }
    }

    // Get the preferences shared by the audio activities.
    private SharedPreferences getPrefs()
    {
        // MODE_PRIVATE keeps the file to this app; the PLAYLIST_MODE and REPEAT_MODE keys are
        // stored here, unlike the list position, which uses getPreferences.
        return this.getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
    }

    // Save the shuffle mode in a setting that persists across sessions.
    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode)
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, including the
                // indicator update right after, reads the new value.
                editor.commit();
            }
        }
    }

    // Get the saved shuffle mode for this activity.
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    // Get the current shuffle mode for the service.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // loadShuffleMode returns null only when getPrefs does, so the saved or default mode
        // normally wins and the playlist or service mode is used only as a fallback.
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to both the activity playlist and the service's playlist, updates the
     * shuffle button and persists the choice; a non-empty message becomes a toast, while menu
     * callers pass null for a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist playlist2 = null;
        if (audioService != null)
        {
            playlist2 = audioService.getPlaylist();
        }
        if (playlist2 != null)
        {
            playlist2.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service copy is shuffled only when there is no activity playlist or
                // hasSameOrder is false for the two; after onServiceConnected both fields can hold
                // the same object, which the block above has already shuffled.
                boolean shouldShuffle = playlist == null || !playlist2.hasSameOrder(playlist);
                if (shouldShuffle)
                {
                    playlist2.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        saveShuffleMode(shuffleMode);

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    // Preserve the repeat mode in a setting that persists across sessions.
    private void saveRepeatMode(Playlist.RepeatMode repeatMode)
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    // Get the saved repeat mode for this activity.
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Defaults to OFF; a stored name that is not a RepeatMode constant makes valueOf
            // throw.
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    // Get the current repeat mode for the service.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        // Same fallback chain as getShuffleMode, ending at OFF when neither a playlist nor a
        // service exists.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Unlike shuffle, repeat reaches the service through setRepeatMode rather than by editing the
     * service's playlist; the activity playlist, indicator and preference follow, and a non-empty
     * message becomes a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        saveRepeatMode(repeatMode);

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so it must switch on the button id; dismissing with back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio272153.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // In API version 23, we'll need to ask the user to allow this app permission to
    // change settings over and above those requested in the manifest.
    private void requestWriteSettingsAndSet(final int requestCode, final int type)
    {
        // Stored first so onActivityResult can resume the request when the settings screen
        // returns; every way of declining resets both fields to -1.
        pendingPermissionCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the system write-settings page for this package; the answer is
                        // read in onActivityResult under request code 50, which asks
                        // canWriteSettings again.
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    // In API version 23, we'll need to request permission.
    private void requestStoragePermissionAndSet(int requestCode, int ringtoneType)
    {
        // Kept so onRequestPermissionsResult can find the item again after the asynchronous system
        // prompt.
        pendingPermissionCode = requestCode;
        pendingRingtoneType = ringtoneType;

        int permissionState = ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while writing to external
        // storage is not yet allowed.
        if (permissionState != 0)
        {
            // After an earlier denial a confirm dialog explains the need before the system prompt;
            // otherwise the prompt appears directly. Either way the answer arrives in
            // onRequestPermissionsResult under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio272153.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        }
        else
        {
            // Already granted: request codes map to ringtone types 1 to 1, 2 to 2 and 3 to 4, the
            // same mapping onRequestPermissionsResult uses and the values getRingtoneTypeName
            // accepts; ringtoneType here carries the item index.
            switch (requestCode)
            {
                case 1:
                    startSetRingtoneService(ringtoneType, 1);
                    break;
                case 2:
                    startSetRingtoneService(ringtoneType, 2);
                    break;
                case 3:
                    startSetRingtoneService(ringtoneType, 4);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingRingtoneType = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only codes 1 to 3 belong to the ringtone flow, and each starts the service only when the
        // first result is granted (0); other codes go to super.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(pendingRingtoneType, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(pendingRingtoneType, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                {
                    startSetRingtoneService(pendingRingtoneType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every result, handled or not, so a denied prompt simply drops the request.
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast gets the new text and is
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only retints the current drawable with the primary color; SEQUENTIAL and any other
     * mode restore the shuffle drawable tinted with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            switch (mode)
            {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the secondary color; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS back to the plain icon, both in the primary color, so
     * each case sets its drawable explicitly.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches control-bar taps by view id. Play, pause and stop go to the service as
     * started-service intents; previous and next do so only while the service holds this playlist,
     * otherwise they just move the local playlist cursor and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands this activity's playlist to the service and starts at its
                    // current index, or 0 without a playlist, replacing whatever the service was
                    // holding.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int startPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", startPosition);
                    playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String analyticsEventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
            }
            else
            {
                if (id == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(playIntent);
                    }
                }
                else
                {
                    if (id == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    else
                    {
                        if (id == R.id.prev)
                        {
                            // isPlayingCurrentPlaylist is true only with a non-null service, so
                            // audioService can be used directly here.
                            if (isPlayingCurrentPlaylist())
                            {
                                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this,
                                        audioService.getClass());
                                startService(playIntent);
                            }
                            else
                            {
                                if (playlist != null)
                                {
                                    playlist.previous();
                                    RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                                    if (playlistAdapter != null)
                                    {
                                        playlistAdapter.notifyDataSetChanged();
                                    }
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        else
                        {
                            if (id == R.id.next)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    Intent playIntent = new Intent(audioService.getNextAction(), null, this,
                                            audioService.getClass());
                                    startService(playIntent);
                                }
                                else
                                {
                                    if (playlist != null)
                                    {
                                        playlist.next(Playlist.AdvanceReason.MANUAL);
                                        RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                                        if (playlistAdapter != null)
                                        {
                                            playlistAdapter.notifyDataSetChanged();
                                        }
                                    } else
                                    {
                                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            else
                            {
                                if (id == R.id.indicator_shuffle)
                                {
                                    Playlist.ShuffleMode mode = this.getShuffleMode();
                                    // Any mode other than SEQUENTIAL counts as on, so a tap then
                                    // switches back to SEQUENTIAL.
                                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                {
                                    if (id == R.id.indicator_repeat)
                                    {
                                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                                        // announcing each step with a toast.
                                        Playlist.RepeatMode mode = this.getRepeatMode();
                                        switch (mode) {
                                            case OFF:
                                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                this.setRepeatMode(Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the playlist cursor to index and, when the adapter has an item there and a service
     * object exists, hands the playlist to the service and starts playback at that index. If the
     * service is not bound, for example after onStop unbound it while keeping the reference, the
     * same play intent also binds again; otherwise the controls refresh at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        // Relies on onCreate having set recyclerView; the item check goes through the adapter
        // rather than the playlist.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up afresh.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        String eventName = getAnalyticsEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event": "Audio" lowercased, an underscore, then the suffix.
     */
    private static String getAnalyticsEventName()
    {
        final String ANALYTICS_EVENT_NAME_SUFFIX = "event";
        String analyticsEventName = "Audio".toLowerCase() + "_" + ANALYTICS_EVENT_NAME_SUFFIX;
        return analyticsEventName;
    }

    /**
     * The group id selects the action and the item id carries the playlist position, matching
     * menu.add(group, position, ...) in onCreateItemContextMenu, where groups 1 to 4 and 6 are
     * added. An item id of -1 or an unknown group falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        final int itemIndex = menuItem.getItemId();
        final int id = menuItem.getGroupId();
        if (itemIndex != -1)
        {
            handled = true;
            switch (id)
            {
                // Group 13 cancels the item's download; it needs a bound cache service, otherwise
                // nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem theItem = playlist.getItem(itemIndex);
                        if (theItem != null)
                        {
                            cacheService.cancelDownload(theItem.url);
                        }
                    }
                }
                break;
                // Group 12 downloads a remote, non-live item without playing it, through the bound
                // cache service or, when unbound, by starting AudioCacheService with a DOWNLOAD
                // intent and AUTOPLAY false.
                case 12: {
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(itemIndex);
                        if (theItem != null && theItem.isRemote())
                        {
                            if (!theItem.streamType.isLive())
                            {
                                if (cacheService == null)
                                {
                                    Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                                    downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.downloadIfAbsent(theItem.url);
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 11 downloads a remote, non-live item and plays it afterwards. The play
                // request is wrapped in a PendingIntent handed over with the download, so it
                // carries everything AudioService needs: index, playlist id, the manager prefix,
                // the title and a nested PendingIntent that reloads the saved playlist file.
                case 11: {
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(itemIndex);
                        if (theItem != null && theItem.isRemote())
                        {
                            if (!theItem.streamType.isLive())
                            {
                                int requestCode = RequestCodes.next();
                                Playlist theList = playlist;
                                String title = theItem.title;
                                Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemIndex);
                                playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                                if (theList != null)
                                {
                                    playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", theList.id);
                                }
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio272153_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.obviZo.extra.TITLE", title);
                                }
                                Intent retryIntent =  Audio272153_PlaylistManager.createLoadIntent(this,
                                        "Audio272153_playlist.json");
                                PendingIntent retryPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                        retryIntent, 0);
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", retryPendingIntent);
                                // With flags 0, getService returns an already existing
                                // PendingIntent that matches this request code and intent, extras
                                // unchanged; each call here takes its code from
                                // RequestCodes.next().
                                PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                        playIntent, 0);
                                // A null PendingIntent means the play request cannot be scheduled,
                                // which is reported with the audio-service error toast.
                                if (pendingPlayIntent != null)
                                {
                                    if (cacheService == null)
                                    {
                                        Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                                        downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    else
                                    {
                                        cacheService.download(theItem.url, false,
                                                true, pendingPlayIntent);
                                    }
                                    String analyticsEventName = getAnalyticsEventName();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Group 19 deletes the cached file, directly through the bound service or with a
                // DELETE intent when unbound.
                case 19: {
                    if (playlist != null)
                    {
                        AudioItem theItem = playlist.getItem(itemIndex);
                        if (theItem != null)
                        {
                            if (cacheService == null)
                            {
                                Intent removeIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeIntent.putExtra("com.obviZo.extra.FROM_URI", theItem.url);
                                startService(removeIntent);
                            }
                            else
                            {
                                cacheService.deleteCached(theItem.url);
                            }
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the chosen track, like a row tap.
                case 14:
                case 15:
                {
                    this.playTrackAt(itemIndex);
                    String analyticsEventName = getAnalyticsEventName();
                    String screenName = getActivityTitleForAnalytics();
                }
                break;
                // Group 16 pauses and group 17 below stops, but only when the service holds this
                // playlist and the chosen row is its current track; any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValid = isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isValid)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValid = isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isValid)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent playIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                // Group 18 resets the saved progress to 0: for the current track of the playing
                // playlist it also seeks the service to 0, for any other row it only clears the
                // cache record, which needs a bound cache service. The list redraws only when
                // something changed.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean isModified = false;
                        boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isValid = isPlayingCurrentPlaylist && playlist.isCurrentIndex(itemIndex);
                        if (isValid)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                            }
                            isModified = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                                isModified = true;
                            }
                        }
                        if (isModified)
                        {
                            RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                            if (playlistAdapter != null)
                            {
                                playlistAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 6 remembers the item and shows the progress dialog (id 3), whose
                // onPrepareDialog starts the fetch that later swaps it for the info dialog (id 2).
                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null)
                        {
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 set a ringtone, notification or alarm sound, with the group id
                // reused as the permission request code; without write-settings access the user
                // first goes to the system screen, otherwise straight to the storage-permission
                // step.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(1, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, itemIndex);
                        }
                    }
                    break;
                case 2: {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(2, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, itemIndex);
                        }
                    }
                }
                break;
                case 3: {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionAndSet(3, itemIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, itemIndex);
                        }
                    }
                }
                break;
                // Group 4 shares the item description as plain text, or a listening_to line with
                // the app name when trackDescription returns empty.
                case 4: {
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null)
                            {
                                String text = trackDescription(item);
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, defaultShareTextId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                default:
                    handled = false;
                    break;
            }
        }
        if (!handled)
        {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and,
     * for type 1 only, telephony, showing a toast for the first failed condition; when all pass it
     * starts SetRingtoneService with the item, the playlist folder and the type. type must be 1, 2
     * or 4, because the error toasts call getRingtoneTypeName.
     */
    private void startSetRingtoneService(int itemIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (!item.streamType.isLive())
                    {
                        // Ringtones (type 1) need a phone; notification and alarm sounds are
                        // allowed on any device.
                        if (hasPhoneService() || type != 1)
                        {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the SetRingtoneService type codes 1, 2 and 4 to display strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeResId = 0;
        switch (type)
        {
            case 1:
                typeResId = R.string.ringtone;
                break;
            case 2:
                typeResId = R.string.notification_sound;
                break;
            case 4:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeResId);
    }

    /**
     * Assumes a phone when the telephony service is unavailable; otherwise PHONE_TYPE_NONE means
     * the device has no phone.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhoneService = true;
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telManager != null)
        {
            hasPhoneService = telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhoneService;
    }

    /**
     * Builds the long-press menu for one row and adds nothing for a missing playlist or an
     * out-of-range position. Every entry uses the row position as its item id and the action
     * number as its group id, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null)
        {
            return;
        }
        if (!playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem theItem = playlist.getItem(position);
        if (theItem != null)
        {
            menu.setHeaderTitle(theItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            PlaylistAdapter.addTrackItems(menu, theItem, position);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is hidden without telephony, the same check startSetRingtoneService
        // repeats for type 1.
        if (ringtoneEnabled && hasPhoneService())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Create a description of the current song.
    private String trackDescription(AudioItem item)
    {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". The uri
        // is appended after a space when the item has a display name. A title-less item uses its
        // uri alone, and a non-empty result is wrapped in the listening_to string.
        String itemText = "";
        if (item != null)
        {
            String title = item.title != null ? item.title : "";
            String artist = item.artist != null ? item.artist : "";
            String album = item.album != null ? item.album : "";
            String year = item.year != null ? item.year : "";
            // The null checks above already turned missing fields into empty strings, so each has
            // flag is true only for non-empty text.
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasTitle)
            {
                itemText = title;
                boolean hasTag = hasArtist || hasAlbum || hasYear;
                if (hasTag)
                {
                    itemText += " (";
                    if (hasArtist)
                    {
                        itemText += artist;
                        if (hasAlbum)
                        {
                            itemText += ", " + album;
                        }
                        if (hasYear)
                        {
                            itemText += ", " + year;
                        }
                    }
                    else
                    {
                        // Without an artist the tag starts at the album: title "Song", album "B"
                        // and year "2001" give "Song (B, 2001)", and a year alone gives "Song
                        // (2001)".
                        if (hasAlbum)
                        {
                            itemText += album;
                            if (hasYear)
                            {
                                itemText += ", " + year;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                itemText += year;
                            }
                        }
                    }
                    itemText += ")";
                }
                if (item.shouldShareUrl())
                {
                    if (itemText.length() > 0)
                    {
                        itemText += " ";
                    }
                    itemText += item.url;
                }
            }
            else
            {
                String path = item.url;
                if (path != null && path.length() > 0)
                {
                    itemText = item.url;
                }
            }
        }
        itemText = itemText.length() == 0 ? "" : getString(R.string.listening_to, itemText);
        return itemText;
    }

    /**
     * -1 means no color was supplied: the toolbar theme's primary text color is used, or the
     * current primaryColor when the theme attribute is unset. The secondary color is derived from
     * the primary through ThemeUtils when the toolbar theme exists and equals the primary
     * otherwise; play, pause, previous, next and the texts get the primary, shuffle and repeat the
     * secondary.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272153_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Rebuilds the control bar from the service. With the service on this playlist it enables
     * seeking and, once prepared, sets the seek range to the duration, fills both time labels and
     * restarts the once-a-second poll if playing; otherwise it disables and zeroes everything,
     * shows no_track and redraws the rows. The seek bar is looked up on every call because onStop
     * drops it.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            boolean isPlayingCurrentPlaylist = audioService != null && isPlayingCurrentPlaylist();
            if (isPlayingCurrentPlaylist)
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text only replaces a missing or no_track title, so
                    // text set by a broadcast, such as an error message, is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int n = audioService.getCurrentPosition();
                    String text = "0:00";
                    // -1 from the service means no position or duration yet, shown as 0:00.
                    if (n != -1)
                    {
                        seekBar.setProgress(n);
                        text = TimeFormatter.format(n);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(text);
                    text = "0:00";
                    n = audioService.getDuration();
                    if (n != -1)
                    {
                        text = TimeFormatter.format(n);
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener on each call; user drags seek the service only while it still
                // holds this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPlaying = isPlaying;
        if (showPlaying)
        {
            showPlaying = isPlayingCurrentPlaylist();
        }
        if (playButton == null)
        {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(showPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(showPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Caches the label on first lookup; unlike the seek bar and title view, this reference is kept
     * across onStop.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * True when the service exists and isSamePlaylist matches its playlist with the activity's,
     * whatever the playback state.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /*----------------------------------------------------------------------------------------------
     * Progress animation
     * --------------------------------------------------------------------------------------------*/
    private void startRefreshAnimation()
    {
        // Expanding the refresh item's action view shows progress; before onCreateOptionsMenu has
        // set refreshMenuItem the request is remembered in startProgressWhenReady and replayed
        // there.
        boolean refreshNotStarted;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshNotStarted = false;
        }
        else
        {
            refreshNotStarted = true;
        }
        startProgressWhenReady = refreshNotStarted;
    }

    /**
     * Collapses the action view when present and forgets any deferred start.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes each time the
     * menu is prepared, as either mode can change through the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null)
            {
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(
                        this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode mode = this.getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(repeatModeItemId);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Creates the two managed dialogs: id 3 is the indeterminate progress shown while track info
     * is fetched, id 2 is the info dialog. Managed dialogs are created once and reused, so their
     * contents are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String progressMessage = getString(R.string.getting_track_info);
                progress.setMessage(progressMessage);
                progress.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog(3)
                // creates a new one and onPrepareDialog starts a new fetch.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState read its
                // subviews later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag so the dialog is no longer
                                // filled or restored as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog display. For id 3 it starts a background fetch chosen by item
     * kind, giving the activity and item to a callback object; for id 2 it copies the trackInfo
     * fields into the view and hides each heading, line and text whose value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 3:
                AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams fetch metadata from the url unless it equals lastHtml, in which
                    // case the info dialog opens with empty stream details.
                    if (item.streamType.isLive())
                    {
                        if (isDifferentHtml(item.url))
                        {
                            trackInfoItem = item;
                            Audio272153$16 callback = new Audio272153$16(this, item);
                            trackInfoTask = new MetadataTask2(callback);
                            trackInfoTask.execute(new String[]{item.url});
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        Audio272153$17 callback = new Audio272153$17(this, item);
                        // Assets are opened from the APK under the playlist folder when one is
                        // set: folder "music" and url "a.mp3" give "music/a.mp3", while a null or
                        // empty folder leaves "a.mp3".
                        if (item.isAsset())
                        {
                            trackInfoTask = new AssetInfoTask(callback);
                            try
                            {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String uri2 = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = this.getAssets().openFd(uri2);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // A failed open clears the fetch state and posts Audio272153$18
                                // with the item through the handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio272153$18(this, item));
                                }
                            }
                        }
                        else
                        {
                            trackInfoTask = new MetadataTask(callback);
                            trackInfoTask.execute(new String[]{item.url});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to fetch; Audio272153$19 is posted through
                    // the handler instead.
                    if (handler != null)
                    {
                        handler.post(new Audio272153$19(this));
                    }
                }
                break;
            case 2:
                // Skipped unless showTrackInfo has set the flag and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = trackInfoTitle;
                    // An empty title falls back to track_has_no_title, while the other sections
                    // are hidden when empty.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistTitle != null)
                    {
                        artistTitle.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTitle != null)
                    {
                        artistTitle.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumTitle != null)
                    {
                        albumTitle.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTitle != null)
                    {
                        albumTitle.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null)
                    {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearTitle != null)
                    {
                        yearTitle.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTitle != null)
                    {
                        yearTitle.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null)
                    {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastTitle != null)
                    {
                        shoutcastTitle.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTitle != null)
                    {
                        shoutcastTitle.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null)
                    {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionTitle != null)
                    {
                        descriptionTitle.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            // Posted so the saved offset is applied after this preparation pass,
                            // once the new description text is in place.
                            sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionTitle != null)
                    {
                        descriptionTitle.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null)
                    {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True for a non-null value that differs from lastHtml, so while lastHtml is null any url
     * counts as different.
     */
    private boolean isDifferentHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Finishes a fetch: clears the task and pending item at once, then on the main thread swaps
     * the progress dialog for the info dialog filled by applyTrackInfo, starting scrolled to the
     * top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // removeDialog discards the managed progress dialog so a later request builds
                    // it again.
                    removeDialog(3);
                    applyTrackInfo(Audio272153.this, item, info);
                    // Start with the contents at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.url);
                }
            });
        }
    }

    /**
     * With real stream info the title gets the stream's song after a blank line, e.g. "Radio One"
     * and "Tune" give "Radio One", two line separators, then "Tune", and the stream section lists
     * status, listeners, peak, max and bitrate on five lines. With null or the object from
     * TrackInfo2.empty() the title is the item title and that section is empty. Artist, album and
     * year are always blanked and the description comes from the item.
     */
    private static void applyTrackInfo(Audio272153 activity, AudioItem item, TrackInfo2 info)
    {
        if (info != null && info != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            String title = info.getSongTitle();
            if (title.length() > 0)
            {
                title = item.title + newline + newline + title;
            }
            else
            {
                title = item.title;
            }
            activity.trackInfoTitle = title;
            String metadata = "";
            // A non-zero streamStatus counts as online.
            String status = activity.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = activity.getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            String peakListeners = activity.getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = activity.getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = activity.getString(R.string.metadata_bitrate, info.bitrate);
            metadata = status + (newline) + currentListeners + (newline) + peakListeners + (newline) +
                    maxListeners + (newline) + bitrate;
            activity.trackInfoShoutcast = metadata;
        }
        else
        {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }

    // Hand the newly loaded playlist to the audio service, keeping the current track if possible.
    private static void syncPlaylist(Audio272153 activity, Playlist newPlaylist)
    {
        // Nothing happens without a service or a new playlist; a service with no playlist simply
        // receives the new one.
        if (activity.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getLock();
                // Callers assign the new playlist to activity.playlist first, so this skips the
                // index work when the service already holds it; a service holding a playlist that
                // isSamePlaylist rejects blocks the handover entirely.
                if (servicePlaylist != activity.playlist)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Carries the playing position over: the service's index is kept when it still
                    // points at the service's current item, otherwise the current item is looked
                    // up in the new list by item, then by url. E.g. index 4 holding another item,
                    // with the current item found at 6 in the new list, gives 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, same object or not.
                newPlaylist.playbackState = activity.audioService.getState();
            }
            activity.audioService.setPlaylist(newPlaylist);
            activity.audioService.trackIndex = 0;
        }
    }

    /**
     * Handles the manager service's broadcasts for this playlist: LOADED and EXPANDED replace the
     * activity playlist with the manager's current one and resync the service and UI, NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds one matching the old playlist, so it is moved onto the new object
                // below.
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Saved modes are read before the swap and written onto the incoming playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio272153.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The EXPANDED branch below has no such call, since expandPlaylist's request
                    // already carries SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingOurPlaylist)
                    {
                        // Set again after syncPlaylist, which returns early in some cases, so a
                        // service that had none or the old playlist ends up on the new object.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                startBlink(Audio272153.this);
                            }
                        }
                    }
                }
            }
            else if ("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist yet, so expand it.
                expandPlaylist();
            }
            else if ("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingOurPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio272153_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(Audio272153.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Stops the animation even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obviZo.Audio272153.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING changes
                    // the UI here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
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

    /**
     * Turns the audio service's local broadcasts into control-bar updates, but only while the
     * service holds this activity's playlist, so playback of another playlist leaves this screen
     * alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name a PlaybackState constant; valueOf throws for anything
                // else, including a missing extra.
                String s = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and a zeroed position ahead of
                        // the Playing broadcast.
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPlaybackProgress(Audio272153.this);
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // A stopped service blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink(Audio272153.this);
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null)
                {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int n = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(n);
                    setCurrentTime(TimeFormatter.format(n));
                }
            }
            else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String s = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; new text while the service is stopped is blanked
                // when a real title is showing, matching the Stopped case above.
                if (s == null || s.length() == 0)
                {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    s = "";
                }
                setTrackTitle(s);
            }
            else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.obviZo.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (s != null)
                {
                    setTrackTitle(s);
                }
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so it is set before the SAVE
     * request starts.
     */
    private void savePlaylist()
    {
        Intent appIntent = new Intent("com.obviZo.Audio272153.PlaylistManager.action.SAVE", null, this,
                Audio272153_PlaylistManager.class);
        appIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272153_playlist.json");
        Audio272153_PlaylistManager.setCurrentPlaylist(playlist);
        startService(appIntent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.obviZo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * getPreferences is private to this activity class, so the list position is not shared with
     * other audio activities the way the modes are; it defaults to the top.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), plus the playlist's
     * playback state and current index; does nothing before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // name() is called on playbackState, so it must not be null here.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, then redraws the controls; the bind results arrive later in audioConnection and
     * cacheConnection, and onStop undoes every step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a quick
        // stop and start does not bind twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.obviZo.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // bindService returns true once the bind is under way, which is what onStop checks
            // before unbinding.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // reach them; broadcastManager is set in onCreate, before the first onStart.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272153.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272153.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs with whatever audioService holds now; onServiceConnected repeats it once the bind
        // completes.
        updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up, first saving an expandable playlist unless the manager
     * service reports it is busy.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable)
        {
            boolean isBusy = Audio272153_PlaylistManager.isBusy(this);
            if (!isBusy)
            {
                savePlaylist();
            }
        }
        // cancel(true) makes the cache pass stop at its next isCancelled check.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding)
        {
            // Unbinds also when the bind is still in flight, which is why serviceBinding is part
            // of the test.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart; currentTimeView and totalTimeView stay
        // cached.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track-info fetch and dialog state, the refresh-animation flags, expandability and
     * the title text under the keys onCreate reads back; the scroll offset is captured only while
     * the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any info fetch, drops the service reference and stops the blink timer before the
     * base class tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Handles toolbar actions. Shuffle entries apply silently but leave handled false, so super
     * also receives them; repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        boolean checked = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        // A null message makes setRepeatMode skip the toast.
        final String NO_REPEAT_MESSAGE = null;
        switch (item.getItemId())
        {
            // Refresh saves the scroll position first, since expanding replaces the list.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                String analyticsEventName = getAnalyticsEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.goto_current_track:
                handled = true;
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, NO_REPEAT_MESSAGE);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, NO_REPEAT_MESSAGE);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, NO_REPEAT_MESSAGE);
                    handled = true;
                }
                break;
            case R.id.share:
                handled = true;
                String text = "";
                // With a prepared service the text is listening_to plus the now-playing title
                // (unless it is no_track), then the url when the item allows sharing it; otherwise
                // the playlist's current item is described, and an empty result falls back to the
                // app-name line.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.shouldShareUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += track.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = trackDescription(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultShareTextId));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(i);
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            checked = super.onOptionsItemSelected(item);
            handled = handled || checked;
        }
        return handled;
    }

    /**
     * The primary swatch colors the control bar background unless it is -1; the secondary one
     * becomes the control tint through applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(secondaryColor);
    }

    /**
     * Inflates the options menu, pins share as an always-visible icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set; a refresh animation requested before the
     * menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        int menuLayout = R.menu.audio_list_options_menu;
        boolean isOptionsMenuCreated = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuLayout, menu);
        if (shareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        isOptionsMenuCreated = super.onCreateOptionsMenu(inflater, menu, isOptionsMenuCreated);
        return isOptionsMenuCreated;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saved on every pause, so refreshPlaylistView can restore the position after any return.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Only for expandable playlists: after AdManager.reset, an EXPANDED status re-expands and a
     * SAVED one reloads when older than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Audio272153_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else
            {
                if (status == PlaylistStatus.SAVED)
                {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same one-day age onCreate uses.
                    long oneDay = 24L * 60L * 60L * 1000L;
                    loadPlaylistIfStale(oneDay);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Called for a configuration change before this instance is destroyed, so the flag marks that
     * destruction.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the control bar, list and saved state, then obtains the playlist: a fixed one is
     * built at once from the resource arrays, an expandable one is requested from the manager and
     * arrives by broadcast. Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio272153_activity_title);
        // The controls live in a ViewStub; inflating it with NO_ID keeps the inflated layout's own
        // id, and the buttons are found inside it below.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            View controlsLayout = controlsView.inflate();
            if (controlsLayout == null)
            {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultShareTextId == -1)
        {
            defaultShareTextId = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfo2 = false;
        // Restores the track-info state; a pending fetch item also counts as showing, which
        // selects a max age of 0 below.
        if (savedInstanceState != null)
        {
            showingTrackInfo2 = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo2;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                showingTrackInfo2 = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            int savedScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = savedScrollY;
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null)
        {
            // -1 when the launching intent did not ask for a track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        // A load already in flight will deliver the playlist by broadcast, so the else branch only
        // sets up the refresh action and animation.
        if (!Audio272153_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio272153_track_types, R.array.Audio272153_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 while track info is showing or pending, otherwise 86,400,000 ms, one day.
                long maxAge = showingTrackInfo || showingTrackInfo2 ? 0L : 86400000L;
                loadPlaylistIfStale(maxAge);
            }
            else
            {
                // Build the playlist from the bundled track arrays.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272153/playlist_35";
                builder = builder.addTracks(this,
                        R.array.Audio272153_track_files, R.array.Audio272153_track_titles,
                        R.array.Audio272153_track_descriptions, R.array.Audio272153_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // After recreation these flags came from the saved state; only a fresh start
            // recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio272153_track_types,
                        R.array.Audio272153_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean isExpanding = Audio272153_PlaylistManager.isExpanding(this);
            if (isExpanding)
            {
                startRefreshAnimation();
            }
        }
        this.setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 lets applyThemeColors use the toolbar theme's text color until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Delegates to the shared ParentHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean isReachable = parentChecker.isParentReachable(this, "material");
        return isReachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Loads the ad into the same contentAdLayout container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Parent class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
