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
 * Acts as the click listener for the control buttons (onClick), and as the row tap listener and
 * context menu creator that updateRecyclerAdapter passes to each PlaylistAdapter it builds.
 */
public class Audio272119 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean firstStart = true;

    // Decides whether the parent activity can be reached
    private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();

    /**
     * Background color of the controls bar; set only in onToolbarSwatchReady, and only when a
     * calling color other than -1 arrives.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate replaces it with AppUtils.getAccentColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    // Audio service objects
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; audioService itself is
     * not cleared on disconnect, so this flag, not a null check, tells whether the binding is
     * live.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so onStart and
     * playTrack do not bind twice; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Sound-setting request kept across the write-settings screen and the storage permission
     * dialog: 1 ringtone, 2 notification, 3 alarm, -1 none. It is reset together with
     * pendingTrackIndex on every cancel, denial or completion path.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting to become a sound; -1 when no request is pending.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Non-null only while registered; onStart creates it when null and onStop unregisters and
     * nulls it, so each start cycle registers exactly one instance.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Created on first use by showToast and then reused, so each mode-change message goes through
     * the same Toast instance.
     */
    private Toast toast = null;
    /**
     * Receives load, expand, save and error broadcasts from the playlist manager between onStart
     * and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection; used directly when bound, while the download and delete actions fall
     * back to explicit service intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Obtained first thing in onCreate; onStart and onStop register and unregister every receiver
     * through it, so onCreate must have run before either.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Same protocol as serviceBound and bindRequested, for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Started on every cache connection and cancelled and nulled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Tint for the controls and for indicators in their on state; applyThemeColors overwrites both
     * colors once onCreate runs.
     */
    private int activeColor = -0x20000001;
    /**
     * Tint for indicators in their off state; applyThemeColors derives it from activeColor, or
     * copies activeColor when the toolbar theme attribute is missing.
     */
    private int inactiveColor = -0x20000001;

    // Context menu settings
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled above and shareEnabled below, each flag gates both adding its
     * item in onCreateItemContextMenu and acting on it in onContextItemSelected; shareMenuEnabled
     * instead decides whether the toolbar share item is kept or removed.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Toggled on each BlinkTimer tick so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread;
     * showTrackInfo and onPrepareDialog use it to move dialog work out of the current call.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    // Track info
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState only while the
     * dialog shows, restored in onCreate, reset to 0 for each new result, and applied by a posted
     * scroll in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be on screen; the OK button and cancel clear it, and
     * onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * These texts are filled by fillTrackInfo, shown by onPrepareDialog, and saved and restored
     * across recreation so a rebuilt dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; parcelled into the saved state so a recreated activity
     * asks for the info again, and cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Task fetching metadata for pendingItem; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream URL by differsFromLastBad; a match skips the metadata fetch
     * and shows empty info. Volatile because it can be touched off the main thread, and it is kept
     * in the saved state.
     */
    volatile String lastBadHtml;

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to keep the scroll position across playlist
     * swaps and restarts.
     */
    protected LinearLayoutManager layoutManager;

    // Expandable playlist
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the service and the playlist are ready; onCreate
     * starts it false and the connection handler and updateRecyclerAdapter clear it after use.
     */
    private boolean refreshPending;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes priority over
     * refreshPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean retaining;

    // Playlist object
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private AdViewHolder cacheState;

    // Player controls available on screen
    private MenuItem refreshItem;
    /**
     * Remembers a request to start the refresh animation made before the menu existed;
     * onCreateOptionsMenu starts it once the item is found, and it survives recreation through the
     * saved state.
     */
    private boolean progressPending;
    /**
     * Only expandable playlists show the refresh action; onCreateOptionsMenu removes the item
     * otherwise.
     */
    private boolean needRefreshAction;
    /**
     * These views are looked up lazily by the helpers that use them; onStop nulls titleView and
     * seekBar so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTitleText, even if no view was found. Several paths compare it with
     * the no_track string to decide whether a title may be cleared or replaced, and it is restored
     * in onCreate.
     */
    private String statusText;

    /**
     * Binds the activity's playlist to the service once connected and finishes any play request
     * that was waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on each (re)connection; updates the UI first from whatever the service already
        // holds, then decides which playlist the service should use.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get a reference to the service
            audioService = (AudioService)((ServiceBinder)service).service.get();

            // Set before refreshPlaybackUi so code triggered from here sees the binding as live.
            serviceBound = true;

            // Update UI from service state
            refreshPlaybackUi();

            // Flash the elapsed time to indicate pause state
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // A service that is already paused on this playlist makes the elapsed time blink
                // at once, as the Paused broadcast would.
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // Make sure playlist is bound
            if (playlist != null && audioService != null)
            {
                // Three cases: the service holds a non-empty list matching this one, so it is
                // adopted; it holds a non-empty different list, which is left in place so this
                // screen does not take over another list's playback; or it holds none or an empty
                // one, so this playlist is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist counts like none and falls to the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Compare the current playlist to the bound playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // The bound playlist is compatible with the current one, so use it
                        playlist = servicePlaylist;

                        // Resets the service's trackIndex field and turns auto-play off, the same
                        // pair playTrack sets whenever it hands a playlist over.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is switched to the service's instance too, so rows and
                        // service share one current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                else
                {
                    // Bind the current playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // If the track to be played is already known, play it
                if (autoPlayTrack >= 0)
                {
                    // Plays the launch-requested track once; both markers are cleared so a later
                    // reconnection does not replay it. With autoPlayTrack 3, track 3 plays and
                    // refreshPending is dropped.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }

                // Otherwise, if a refresh is pending, play the first track
                else if (refreshPending)
                {
                    // A pending refresh without a specific track starts from index 0.
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Mode indicators are redrawn last because getRepeatMode and getShuffleMode can fall
            // back to the service's values.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is connected, prepares its data file and launches a CacheSyncTask to
     * refresh the list's cache badges.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // Get a reference to the service
            cacheService = (AudioCacheService)((ServiceBinder)service).service.get();

            // Both cache file calls below run before the sync task starts, so the task reads the
            // cache state they leave.
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272119_cache.dat");

            // The task reads its activity through this field rather than through an outer-class
            // reference, so the field must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio272119.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Blink driver for the elapsed-time view; started whenever playback turns Paused and stopped
     * by stopTitleBlink and onDestroy.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Ticks before the time view has been looked up do nothing, and the flag does not
            // flip.
            if (currentTimeView != null)
            {
                // Shows the view when the flag is set, then inverts the flag, so successive ticks
                // alternate visible and invisible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling one-second tick that keeps the seek bar and elapsed time in step while the
     * service plays; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            // No service or no seek bar ends the chain without rescheduling.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int playPos = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the time text then shows
                    // 0:00.
                    if (playPos != -1)
                    {
                        seekBar.setProgress(playPos);
                        setCurrentTimeText(TimeFormatter.format(playPos));
                    }
                    else
                    {
                        seekBar.setProgress(playPos);
                        setCurrentTimeText("0:00");
                    }

                    // Reposts only while playing, so the chain stops by itself after a pause or
                    // stop and needs a new start from refreshPlaybackUi.
                    if (audioService.isPlaying())
                    {
                        // Wait one sec. and do it again
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Turns audio service broadcasts into UI updates, but only while this activity's playlist is
     * the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
            // TRACK_CHANGED and ERROR.
            String action = intent.getAction();

            // Broadcasts about another playlist's playback are ignored entirely, so this screen's
            // controls stay in their idle state.
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
            {
                // The play state of the service has changed
                String stateExtra = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // The extra must name a PlaybackState constant; Enum.valueOf throws on null or on
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state)
                {
                    // Preparing shows the pause button and the new track's title and rewinds the
                    // seek bar and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Update the seekbar
                        if (seekBar == null)
                        {
                            // The seek bar may have been nulled by onStop, so it is looked up
                            // again here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        // Update time indicator
                        setCurrentTimeText("0:00");

                        // Set play/pause buttons
                        updatePlayPauseButtons(false);

                        stopTitleBlink();
                        // The title is cleared unless it already shows the no_track text, which is
                        // kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTitleText("");    // Clear title
                        }
                        break;

                    case Playing:
                        // Playing rebuilds the whole UI from the service, which also restarts the
                        // one-second progress tick.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused keeps the current position and starts the blink; Playing and
                    // Preparing stop it through stopTitleBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row's play state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update time indicator
                if (seekBar != null)
                {
                    // One position value drives both the bar and the elapsed text; a missing extra
                    // gives 0.
                    int pos = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track. Otherwise, while the service is stopped
                // and the title is not no_track, the title is blanked: for example, "Song A"
                // arriving after a stop clears the title rather than showing it.
                String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";    // Clear title if not playing
                }
                setTitleText(text);
                return;
            }

            else if ("com.obviZo.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title text; a missing message leaves the title
                // unchanged.
                String error = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obviZo.SetRingtoneService.ERROR".equals(action);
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

    /**
     * Runs the cache reconciliation off the main thread and returns whether any cache record
     * changed, so onPostExecute redraws the list only when needed. The raw AsyncTask type makes
     * the result an Object holding a Boolean.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads all of its state through this field.
         */
        Audio272119 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Read once, so the loop iterates a single playlist even if the activity swaps in
            // another while it runs.
            Playlist playlist = activity.playlist;

            // Set whenever a cache record is changed, and returned as the task result.
            boolean redraw = false;

            if (playlist != null && activity.cacheService != null)
            {
                // Both network permissions are sampled once per run and apply to every track in
                // it.
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean autoQueueNext = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // Get the currently-playing item
                    boolean isPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The now-playing item only matters when the service plays this same list;
                    // otherwise the empty item stands in and isPlaylist gates every later use of
                    // isNowPlaying.
                    AudioItem nowPlayingItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = playlist.size();
                    // Cancellation from onStop is checked between tracks, so at most the current
                    // track's updates finish after a cancel.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;
                            boolean isNowPlaying = item.isSame(nowPlayingItem);

                            // Only tracks the cache reports as downloaded have their cache record
                            // checked; the now-playing mirror below runs for every track.
                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                // A pinned record whose file is gone, or whose caching is no
                                // longer allowed, is unpinned; an unpinned DOWNLOADED record is
                                // pinned when its file exists and reset to NONE otherwise.
                                CacheItem queueItem = activity.cacheService.getItem(fromUri);
                                // Pinned and still present with caching allowed means no change
                                // and no redraw.
                                if (queueItem.pinned)
                                {
                                    // The item is marked as downloaded; check that the cache file exists
                                    if (!(cacheEnabled && activity.cacheFileExists(queueItem.fileName)))
                                    {
                                        activity.cacheService.setFlag(fromUri, false);
                                        redraw = true;
                                    }
                                }
                                else if (queueItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(queueItem.fileName))
                                    {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    redraw = true;
                                }

                                // Queue downloadable items when auto-queue is on; stop stale playing/streaming states
                                CacheItem.CacheState state = queueItem.state;
                                // With auto-download allowed, a QUEUED remote track that is not a
                                // live stream starts downloading unless already present. A PLAYING
                                // or STREAMING record that is not the service's current track of
                                // this list is marked STOPPED.
                                if (autoQueueNext && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.streamType.isLive())
                                    {
                                        activity.cacheService.downloadIfAbsent(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                (!isPlaylist || !isNowPlaying))
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    redraw = true;
                                }
                            }

                            // Mirror the audio service state for the item now playing
                            if (isPlaylist && isNowPlaying)
                            {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused; in any other service
                                // state it is left as it is.
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setStatus(fromUri, activity.audioService.isStreaming() ?
                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    redraw = true;
                                }

                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    redraw = true;
                                }
                            }
                        }
                    }
                }

                else
                {
                    // No audio service is available
                    int trackCount = playlist.size();
                    // Without an audio service, only the pinned and downloaded reconciliation
                    // runs; no play states are touched.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        if (item != null)
                        {
                            String fromUri = item.url;

                            if (activity.cacheService.isDownloaded(fromUri))
                            {
                                CacheItem queueItem = activity.cacheService.getItem(fromUri);
                                // Pinned with its file present and caching allowed is skipped with
                                // continue, so it does not trigger a redraw.
                                if (queueItem.pinned)
                                {
                                    if (cacheEnabled && activity.cacheFileExists(queueItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(fromUri, false);
                                }
                                else
                                {
                                    // Unpinned records other than DOWNLOADED are left alone and
                                    // cause no redraw.
                                    if (queueItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(queueItem.fileName))
                                    {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the updates above, so each changed
                                // track requests a redraw.
                                redraw = true;
                            }
                        }
                    }
                }
            }

            else if (playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Without a playlist or a cache service, false is returned and nothing is redrawn.
            return redraw;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // Unboxed from the Boolean returned by doInBackground.
            Boolean changed = (Boolean)o;

            // Skipped after a cancel, and when the activity's list view is gone.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: swaps in a loaded or expanded playlist, starts an
     * expansion when nothing could be loaded, and stops the refresh animation when expansion ends
     * or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onStart for PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_SAVED,
            // PLAYLIST_EXPANDED and ERROR.
            String action = intent.getAction();

            if ("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Rebind only if the service has no playlist or already uses a matching one
                boolean sameAsService = false;
                // Worked out before the swap: true when the service has no playlist or holds one
                // matching the old list, so the service is only moved onto the new list if it was
                // not playing something else. It can only be true when audioService is non-null.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The modes are read before the swap so the new list inherits them; they come
                    // from saved preferences when present, otherwise from the old playlist or the
                    // service.
                    sameAsService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Save current shuffle mode and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands the loaded list over through its static current playlist; null
                // leaves the old playlist in place.
                Playlist newPlaylist = Audio272119_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore shuffle mode and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is carried into the new list before the adapter
                    // switches to it, so the highlighted row matches what is playing.
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateModeIndicators();
                    // Saves the freshly loaded list back through the manager with the restored
                    // modes.
                    savePlaylist();

                    // Safe to dereference audioService here, since sameAsService is only true when
                    // it is non-null.
                    if (sameAsService)
                    {
                        // Bind the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    // Refreshes the controls; the blink below restores the paused indication that
                    // refreshPlaybackUi does not set.
                    refreshPlaybackUi();

                    // Flash the elapsed time to indicate pause state
                    if (audioService != null && isPlaylistActive() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }

            else if ("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // We need to expand the playlist
                expandPlaylist();
            }

            else if ("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Rebind only if the service has no playlist or already uses a matching one
                boolean sameAsService = false;
                // Same rule as for a loaded list: only move the service onto the new list if it
                // had none or a matching one.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    sameAsService = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // Save current repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get newly-expanded playlist
                Playlist newPlaylist = Audio272119_PlaylistManager.getCurrentPlaylist();
                // No savePlaylist here, because expandPlaylist asks the manager to save after
                // expanding.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    // Restore shuffle mode and repeat mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Same order as for a loaded list: carry over the current track, rebind the
                    // adapter, then redraw the indicators.
                    syncPlaylistWithService(playlist);
                    updateRecyclerAdapter();
                    updateModeIndicators();

                    if (sameAsService)
                    {
                        // Bind the new playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner never outlives the
                // expansion.
                stopRefreshAnimation();
            }

            else if (!"com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
            && "com.obviZo.Audio272119.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED needs no handling. For ERROR, the status extra must name a
                // PlaylistStatus constant (valueOf throws otherwise), and only ERROR_EXPANDING has
                // an effect: it stops the spinner.
                String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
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
     * Handles the return from the system write-settings screen started with request code 50 by
     * requestWriteSettingsThenSetSound.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Permission is checked again rather than trusting resultCode, since the settings
            // screen reports the grant only through the system setting.
            case 50:
                // Determine whether we have required permission to write system settings
                if (canWriteSettings())
                {
                    // Check whether there is a pending sound-setting request
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        // Resumes the stored request, which continues with the storage permission
                        // step before the sound is set.
                        setSoundForTrack(pendingRequestCode, pendingTrackIndex);
                    }
                }

                else
                {
                    // Without the permission the pending request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        // Every request code still reaches the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Storage permission results use the same codes as the sound request: 1 ringtone, 2
     * notification, 3 alarm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Ringtone file-save permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // An empty grantResults array, which comes with a cancelled request, counts as
                    // a denial.
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification sound file-save permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm sound file-save permission
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, so a later request starts fresh; the grant
        // branches above read pendingTrackIndex before this point.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Returns true for the ids handled here; anything not handled falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved first so updateRecyclerAdapter returns to it once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:    // Set repeat mode: all
                // Repeat choices need a playlist; without one the item falls through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:    // Set repeat mode: off
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:    // Set repeat mode: single
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share the current track
                String shareMessage = "";
                // Share text comes from the first source available: the service's prepared track,
                // then the playlist's current item, then the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    }
                    // The URL is appended after the formatted listening_to text, so "Song" with a
                    // shareable URL becomes the listening_to text for "Song", a space, then the
                    // URL.
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUrl())
                    {
                        if (shareMessage.length() > 0)
                        {
                            shareMessage += " ";
                        }
                        shareMessage += item1.url;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // buildTrackLabel already wraps its result in listening_to, or returns an
                    // empty string.
                    shareMessage = buildTrackLabel(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0)
                {
                    // Fallback when no track text is available at all.
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:    // Set shuffle mode: off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:    // Set shuffle mode: on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // The stop action is sent to the service's own class, so it reaches whichever
                // service instance is bound.
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        // Unhandled ids, and handled ones without a playlist, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Dispatches the control buttons that onCreate wired to this listener.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                // Play hands this playlist to the service first, so it also starts this list when
                // the service was playing another one; the index sent is the playlist's current
                // index, or 0 without a playlist.
                if (audioService != null)
                {
                    // Set playlist (in case it hasn't been set) and play
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the service receives index 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                // While the service plays this list, the service moves to the previous track;
                // otherwise only the local playlist's current index moves and the rows are
                // redrawn, with no playback.
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    // Moves the local current index back; the rows are redrawn so the highlight
                    // follows.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }

                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                // confirmation toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting the new mode each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
     * Row tap handler; plays the tapped track.
     */
    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row that has lost its adapter position, are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at a specific index in the current playlist through the audio service.
     * Has no effect if the adapter has no item at {@code index} or the service is not connected.
     *
     * @param index
     */
    private void playTrack(int index)
    {
        // The current index moves even when the adapter has no item there and the method returns
        // early.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Get the media item for the specified index
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist; a missing adapter or item
        // stops here with nothing sent to the service.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        // Without a connected service nothing plays and no bind is made; playback then needs a
        // connection from onStart.
        if (audioService != null)
        {
            // The playlist is handed over every time, so tapping a row also moves the service off
            // any other list it was playing.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            startService(intent);

            // Forgetting the title view makes refreshPlaybackUi take the title from the service,
            // since its check treats a null view as a stale title.
            titleView = null;
            // The play intent is reused for binding; the connection handler then refreshes the UI,
            // so this path returns before refreshing it.
            if (!serviceBound)
            {
                // Service is not bound; do so now -- the connect handler will update the UI
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Updates the seek bar, the time and title texts and the play/pause buttons from the state of the audio
     * service. Resets them if the current playlist is not the one the service plays.
     */
    private void refreshPlaybackUi()
    {
        // Initialize seek bar
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        // Without the seek bar layout, no control is refreshed at all.
        if (seekBar != null)
        {
            // An idle screen, with no service or with the service on another list, shows a
            // disabled bar, 0:00 times, the no_track title, the play button and no blink.
            if (audioService == null || !isPlaylistActive())
            {
                // Disable the seek bar, set play and pause buttons to default state, and set the times to 0
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));

                stopTitleBlink();

                // Update recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Seek bar is enabled
            seekBar.setEnabled(true);
            // Position and duration are only read from a prepared player; otherwise the bar is
            // simply rewound.
            if (audioService.isPrepared())
            {
                // Set seek range
                seekBar.setMax(audioService.getDuration());

                // Set title
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    // The title is only replaced when the view was forgotten, nothing was shown
                    // yet, or it shows no_track, so a service error message stays visible.
                    setTitleText(audioService.getNowPlayingText());
                }

                // Set time and seek position
                int playPos = audioService.getCurrentPosition();
                String curTimeText;
                // -1 means the service has no position; the bar and the time fall back to zero.
                // For example, 65000 ms would show as the text TimeFormatter gives for it.
                if (playPos != -1)
                {
                    seekBar.setProgress(playPos);
                    curTimeText = TimeFormatter.format(playPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    curTimeText = "0:00";
                }
                setCurrentTimeText(curTimeText);

                // Set the total time text
                int duration = audioService.getDuration();
                String totalTimeText;
                // -1 means an unknown duration, shown as 0:00.
                if (duration != -1)
                {
                    totalTimeText = TimeFormatter.format(duration);
                }
                else
                {
                    totalTimeText = "0:00";
                }
                setTotalTimeText(totalTimeText);

                if (audioService.isPlaying())
                {
                    // If playing, update the time once per second
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            else
            {
                // No track has been set yet
                seekBar.setProgress(0);
            }

            // Set seekbar listener
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                // User drags move playback only while this list is active; the time text follows
                // the drag either way.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlaylistActive())
                        {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seek)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seek)
                {
                }
            });

            // Final play or pause button state once the service is known to be active for this
            // list.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing {@code true} if the player is playing a track, {@code false} if it is not
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playing counts only for this list; while the service plays another list this screen
        // shows the play button.
        boolean active = playing && isPlaylistActive();

        // The buttons are looked up lazily; when the controls layout is missing, both lookups
        // return null and nothing changes.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (active)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (active)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the toolbar menu: the share item is pinned as an action or removed, and the refresh
     * item is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Get the share menu item
        MenuItem audioShare;
        // The share item is always shown as an action with its own icon when present.
        if (shareMenuEnabled)
        {
            audioShare = menu.findItem(R.id.share);
            if (audioShare != null)
            {
                audioShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (audioShare != null)
                {
                    audioShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    audioShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            menu.removeItem(R.id.share);
        }

        // Get the refresh menu item if it's needed
        if (needRefreshAction)
        {
            // Cached so the refresh animation can be started and stopped later.
            refreshItem = menu.findItem(R.id.refresh);
            // Starts an animation requested before the menu existed.
            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the current modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Get the shuffle menu item
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // SEQUENTIAL checks the off entry; any other shuffle mode checks the on entry.
        if (shuffleModeItem != null)
        {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                // Get the current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the matching menu item as checked
                MenuItem item;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                    if (item != null)
                    {
                        item.setChecked(true);
                    }
                }

                else
                {
                    item = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                    if (item != null)
                    {
                        item.setChecked(true);
                    }
                }
            }
        }

        // Get the repeat menu item
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                // Get the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Set the matching menu item as checked
                int id = R.id.repeat_mode_off;
                // The repeat entry defaults to off, and ONE_TRACK and ALL_TRACKS pick the single
                // and all entries.
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with code 50.
     */
    private void requestWriteSettingsThenSetSound(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    // Only OK opens the settings screen; the pending request stays stored for
                    // onActivityResult.
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // Ask the user for permission to write system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default:
                        // Cancel, or dismissing the dialog, drops the pending request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Tints the shuffle button with the active color when shuffling and the inactive color
     * otherwise.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                // SHUFFLE keeps the drawable already on the button and only changes its tint.
                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local and the service playlist, repaints the indicator, saves
     * the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String onSetText)
    {
        // Set shuffle mode on the current playlist
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Set shuffle mode on the service playlist
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        // The service's own list gets the same mode.
        if (serviceList != null)
        {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled only when hasSameOrder does not report the local
                // list's order, or when there is no local list; the local list was shuffled just
                // above.
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true)
                {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save shuffle mode to prefs
        SharedPreferences prefs = getActivityPreferences();
        // Saved under PLAYLIST_MODE, which getShuffleMode reads first on every later call.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is stored before the toast is
                // shown.
                editor.commit();
            }
        }

        // Display message
        if (onSetText != null && onSetText.length() > 0)
        {
            showToast(onSetText);
        }
    }

    /**
     * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise, tinted active
     * for either repeat mode and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, repaints the indicator, saves it
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String onSetText)
    {
        // Save repeat mode to the audio service
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Save repeat mode to the current playlist
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // The indicator is repainted even without a playlist or service, so it reflects the chosen
        // mode.
        updateRepeatIndicator(repeatMode);

        // Save repeat mode to prefs
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display message
        if (onSetText != null && onSetText.length() > 0)
        {
            showToast(onSetText);
        }
    }

    /**
     * Repaints both indicators from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Both buttons share one listener that tells them apart by the button argument; cancelListener
     * covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener,
    DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, dialogListener)
        .setNegativeButton(android.R.string.cancel, dialogListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive colors and tints the play, pause, previous and next buttons
     * and the time and title texts with the active color, and the shuffle and repeat indicators
     * with the inactive one.
     */
    private void applyThemeColors(int color)
    {
        // -1 asks for the toolbar theme's primary text color; if that theme attribute is missing,
        // activeColor keeps its previous value.
        if (color == -1)
        {
            // Take the color from the toolbar theme
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
                activeColor = color;
            }
        }

        else
        {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and becomes a secondary shade of it
        // when the toolbar theme is available.
        inactiveColor = activeColor;

        int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        // Set play and pause button colors
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set title and time text color
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        // Set prev and next button colors
        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Set indicator colors
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, a non-live stream,
     * and a phone for ringtones. The first failing check shows a toast; passing all starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAsSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            // Dispatch this request to the SetRingtoneService
            if (playlist != null)
            {
                // An out-of-range index yields null and the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null)
                {
                    // Live streams cannot become a sound; the toast names the requested sound
                    // type.
                    if (item.streamType.isLive())
                    {
                        String sound = getString(R.string.unable_to_set_live_stream, getSoundTypeName
                        (ringtoneType));
                        Toast.makeText(this, sound, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need telephony; notification and alarm sounds do not.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                    setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
                    startService(setRingtoneIntent);
                }

                else
                {
                    // Couldn't get the selected item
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
            String sound = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, sound, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            // Types other than ringtone, notification and alarm throw.
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Second step of setting a sound, after write-settings access: makes sure storage permission
     * is held, then sets the sound. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can tell the sound type apart.
     */
    private void setSoundForTrack(int requestCode, int index)
    {
        // Save the request code and index and make sure we have permission to write to external storage
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        // Without the permission, either a rationale dialog or a direct request follows, and the
        // pending fields stay set until the permission result arrives.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
        .PERMISSION_GRANTED)
        {
            // Permission not yet granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
            .WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we need the permission
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // Uses the stored code, which equals requestCode at this point.
                                ActivityCompat.requestPermissions(Audio272119.this, new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                // Canceled
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Canceled
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // The dialog's answer continues the flow, so nothing more happens here.
                return;
            }

            // Request the permission directly
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
            // The result arrives in onRequestPermissionsResult, which uses the stored index.
            return;
        }

        // Permission is available; save the file
        switch (requestCode)
        {
            case 1:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // A request completed on the spot clears the pending fields, like every other end of the
        // flow.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Setting a sound requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted()
    {
        // See whether external storage is available
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Treats a device as having a phone unless it reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Below Android M the write-settings permission is granted at install, so this is true; from M
     * on it needs the user's grant.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * False with no cache service or an empty name; otherwise checks the file at the path the
     * service gives for the name.
     */
    private boolean cacheFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Moves the service onto newPlaylist while keeping its current track, unless the service is on
     * an unrelated list, in which case nothing changes.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist yet, the new one is simply handed over.
            if (servicePlaylist != null)
            {
                Playlist.getLock();
                // The carry-over is skipped when the service already holds the activity's playlist
                // object.
                if (servicePlaylist != playlist)
                {
                    // A service on an unrelated list is left untouched, without a handover.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Keeps the service list's index when its item still is the service's current
                    // item; otherwise looks the current item up in the new list by item, then by
                    // URL. For example, with a stale index 4 and the current track at 7 in the new
                    // list, index 7 is used, while -1 leaves the new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not found, -1, is ignored.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list, which saveListPosition
                // later stores.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached on every path except the unrelated-list return.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Points the list at the current playlist, restores the scroll position, then plays a waiting
     * track if the service is free.
     */
    private void updateRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as click listener and menu
        // creator; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
        {
            // Create a new adapter
            recyclerView.setAdapter(new PlaylistAdapter(this,    // context
            this,    // context menu creator
            this,    // item click listener
            playlist,    // playlist
            R.layout.audio_list_row_audio272119));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the saved list position
        restoreListPosition();

        // If a track is waiting to be played, play it
        if (playlist != null && audioService != null)
        {
            // Plays a launch-requested track only when the service is stopped, or is paused on
            // another list, so it never interrupts playback; the request is dropped either way.
            if (autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, a service paused on this same list keeps its place and the request
                // is discarded.
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }

            else if (refreshPending)
            {
                // A pending refresh follows the same rule and starts from track 0.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing was waiting, so the flag is left as is.
                return;
            }

            // Cleared once either request has been considered, played or not.
            refreshPending = false;
        }
    }

    /**
     * Separate from getPreferences, which holds the list position; this file holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getActivityPreferences()
    {
        return getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins: loadSavedRepeatMode returns OFF when nothing was stored, so the
     * playlist and service fallbacks below apply only when getActivityPreferences yields null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            // Use the value from the current playlist, if available
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }

            // Otherwise, use the value from the current service, if available
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }

            // Otherwise, turn repeat off
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null)
        {
            // Use the value from the current playlist, if available
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }

            // Otherwise, use the value from the current service, if available
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }

            // Otherwise, play in order
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            // A stored name that is not a RepeatMode constant makes valueOf throw.
            String prefVal = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefVal);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null)
        {
            String prefVal = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefVal);
        }
        return shuffleMode;
    }

    /**
     * Builds the share text for one track. For example, title T, artist A and album B give T (A,
     * B). With only an album and a year Y it gives T (B, Y). A shareable URI is appended after a
     * space. With no title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String buildTrackLabel(AudioItem item)
    {
        String label = "";
        if (item != null)
        {
            // Build the label
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata goes in parentheses after the title only when at least one of artist,
                // album or year is present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" (");
                    if (hasArtist)
                    {
                        sb.append(artist);
                        if (hasAlbum)
                        {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }

                    else if (hasAlbum)
                    {
                        sb.append(album);
                        if (hasYear)
                        {
                            sb.append(", ");
                            sb.append(year);
                        }
                    }

                    else if (hasYear)
                    {
                        // Year only gives T (Y), for example.
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }

                label = title;
                // The URL is appended only for items that allow sharing it.
                if (item.shouldShareUrl())
                {
                    if (label.length() > 0)
                    {
                        label += " ";
                    }
                    label += item.url;
                }
            }

            else
            {
                String uri = item.url;
                if (uri != null && uri.length() > 0)
                {
                    label = item.url;
                }
            }
        }

        // An empty label stays empty so callers can substitute the app name.
        return label.length() == 0 ? "" : getString(R.string.listening_to, label);
    }

    /**
     * Ends the pause blink and leaves the elapsed time visible.
     */
    private void stopTitleBlink()
    {
        // Stop blinking the elapsed time and make it visible
        if (blinkTask != null && currentTimeView != null)
        {
            // Requires the time view to have been looked up already.
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTitleText(String title)
    {
        // Recorded before the view lookup, so the status survives even when the title view is
        // missing.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Each added item carries the track index as its id and the action as its group: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Invalid indexes produce an empty menu.
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                // Set header title
                menu.setHeaderTitle(item.title);

                // Track info item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // Further track items come from PlaylistAdapter.addTrackItems.
                PlaylistAdapter.addTrackItems(menu, item, index);
            }

            else
            {
                // Set header title to default name
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone item (only if the device has a phone)
            if (ringtoneEnabled && hasPhoneService())
            {
                // The ringtone entry appears only on devices with a phone.
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the track index and the group selects the action; groups 1 to 4 go through
     * the flags, others through the inner switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        int id = item.getItemId();
        // Items without a track id belong to the base class.
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Sound actions first need write-settings access, then storage permission, before
        // setTrackAsSound runs.
        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:    // Set as ringtone
                if (ringtoneEnabled)
                {
                    // With access, the flow goes straight to the storage check; otherwise the user
                    // is first sent to the settings screen.
                    if (canWriteSettings())
                    {
                        setSoundForTrack(1, id);
                    }
                    else
                    {
                        requestWriteSettingsThenSetSound(1, id);
                    }
                }
                break;

            case 2:    // Set as notification sound
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundForTrack(2, id);
                    }
                    else
                    {
                        requestWriteSettingsThenSetSound(2, id);
                    }
                }
                break;

            case 3:    // Set as alarm sound
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundForTrack(3, id);
                    }
                    else
                    {
                        requestWriteSettingsThenSetSound(3, id);
                    }
                }
                break;

            // Share
            case 4:
                // Share builds a text/plain send intent from buildTrackLabel, falling back to the
                // app name when the label is empty.
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String trackInfo = buildTrackLabel(audioItem);
                            if (trackInfo.length() == 0)
                            {
                                trackInfo = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        }

                        else
                        {
                            // Couldn't get the selected item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                        }
                    }

                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            default:
                // Set by actions that start playback, to record the analytics event after the
                // switch.
                boolean trackEvent = false;
                switch (groupId)
                {
                    case 6:    // Get track info
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(id);
                            if (track != null)
                            {
                                // The progress dialog shown next triggers the fetch in
                                // onPrepareDialog, which reads pendingItem.
                                pendingItem = track;
                                showDialog(3);
                            }
                        }
                        break;

                    case 11:    // Download and play
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            // Download-and-play only applies to remote, non-live items.
                            if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive())
                            {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, so the play and playlist-load PendingIntents
                                // stay distinct rather than being matched to earlier ones.
                                int requestId = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                // The play intent names the track by index and carries the
                                // playlist id, manager prefix and title so the service can play it
                                // once the download finishes.
                                Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null,
                                this, AudioService.class);
                                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", id);
                                playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null)
                                {
                                    playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                                }
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272119_PlaylistManager.getPrefsPrefix());
                                if (title != null && !title.isEmpty())
                                {
                                    playIntent.putExtra("com.obviZo.extra.TITLE", title);
                                }

                                // Lets the audio service reload the playlist
                                Intent playlistIntent = Audio272119_PlaylistManager.createLoadIntent(this,
                                "Audio272119_playlist.json");
                                // The load intent lets the service reload this playlist file
                                // before playing.
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                                PendingIntent playPending = PendingIntent.getService(this, requestId, playIntent, 0);

                                if (playPending != null)
                                {
                                    // A bound cache service takes the play PendingIntent directly;
                                    // otherwise a DOWNLOAD intent carries it to a newly started
                                    // cache service.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem.url, false, true, playPending);
                                    }
                                    else
                                    {
                                        Intent getAndPlayIntent = new Intent(
                                        "com.obviZo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                        getAndPlayIntent.putExtra("com.obviZo.extra.FROM_URI",
                                        audioItem.url);
                                        getAndPlayIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                        getAndPlayIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT",
                                        playPending);
                                        startService(getAndPlayIntent);
                                    }
                                    trackEvent = true;
                                }

                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:    // Download
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive())
                            {
                                // Without a binding, the download goes through an explicit service
                                // intent with autoplay off.
                                if (cacheService == null)
                                {
                                    Intent downloadIntent = new Intent(
                                    "com.obviZo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.obviZo.extra.FROM_URI",
                                    audioItem.url);
                                    downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                                else
                                {
                                    cacheService.downloadIfAbsent(audioItem.url);
                                }
                            }
                        }
                        break;

                    case 13:    // Cancel download
                        // Cancelling needs a bound cache service; otherwise the action does
                        // nothing.
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;

                    case 14:    // Play
                    case 15:    // Play
                        playTrack(id);
                        trackEvent = true;
                        break;

                    case 16:    // Pause
                        // Pause acts only on the service's current track of this list; other rows
                        // do nothing.
                        if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case 17:    // Stop
                        if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case 18:    // Reset play position
                        if (audioService != null && playlist != null)
                        {
                            boolean needsRefresh = false;
                            // The current track of this list is rewound in the service and its
                            // stored progress reset; any other track only has its stored progress
                            // reset, which needs a bound cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                            {
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null)
                                {
                                    cacheService.setProgress2(playlist.getUrl(id), 0);
                                }
                                needsRefresh = true;
                            }

                            else if (cacheService != null)
                            {
                                // The stored progress for a non-current track is set to 0 through
                                // the cache service.
                                cacheService.setProgress2(playlist.getUrl(id), 0);
                                needsRefresh = true;
                            }

                            if (needsRefresh)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:    // Delete download
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                if (cacheService == null)
                                {
                                    Intent deleteIntent = new Intent(
                                    "com.obviZo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.obviZo.extra.FROM_URI",
                                    audioItem.url);
                                    startService(deleteIntent);
                                }
                                else
                                {
                                    cacheService.deleteCached(audioItem.url);
                                }
                            }
                        }
                        break;

                    default:
                        return super.onContextItemSelected(item);
                }

                if (trackEvent)
                {
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
        }

        // Every handled action reports the menu item as consumed.
        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:    // Show track info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so onSaveInstanceState stops saving
                        // the scroll position.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;

            case 3:    // Show "getting track info" dialog
                // Progress dialog for a track info fetch.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog so the next request
                        // builds a fresh one.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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
     * Dialog 2 fills its sections from the stored texts; dialog 3 starts the metadata fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        final AudioItem item;
        final ScrollView scrollView;
        switch (id)
        {
            case 2:    // Track info
                // Fields are filled only while the info is meant to be showing.
                if (showingTrackInfo && trackInfoView != null)
                {
                    // Set title
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // A missing title shows the track_has_no_title text instead.
                        String titleTextVal = trackInfoTitle;
                        if (titleTextVal == null || titleTextVal.length() == 0)
                        {
                            titleTextVal = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(titleTextVal);
                    }

                    // Set artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown only when its text is
                    // non-empty and hidden with GONE otherwise; artist, album and year are always
                    // empty after fillTrackInfo.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null)
                        {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null)
                        {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearDivider = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null)
                        {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // The stream metadata section uses the same rule and is filled only for live
                    // streams with a result.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null)
                        {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    // Same rule for the description, which also restores the saved scroll
                    // position.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs on a later pass of the message queue,
                                // after this prepare call returns.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null)
                        {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Start loading the track info; the result is shown in the track info dialog
                item = pendingItem;
                // A null item means there is nothing to fetch, and the progress dialog is removed
                // below.
                if (item != null)
                {
                    // Live streams fetch stream metadata unless their URL matches lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.streamType.isLive())
                    {
                        if (differsFromLastBad(item.url))
                        {
                            pendingItem = item;
                            // The callback object receives the result for this item.
                            MetadataTask2 task = new MetadataTask2(new Audio272119TrackLoadCallback(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }

                        // Shows the dialog with no stream metadata, only the title and
                        // description.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }

                    pendingItem = item;
                    TrackMetadataListener listener = new TrackMetadataListener(this, item);
                    // Assets are read through an asset file descriptor; any other item's metadata
                    // is read from its URL.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try
                        {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a
                            // null or empty folder uses the URL alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the fetch state and posts a task that shows
                            // the info for the item.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio272119ShowTrackInfoTask(this, item));
                            }
                        }
                        return;
                    }

                    // Metadata for non-live, non-asset items is read from the item's URL.
                    MetadataTask task = new MetadataTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // Removal is posted so it runs after this prepare call rather than during it.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            // Dismiss the progress dialog
                            removeDialog(3);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    private boolean differsFromLastBad(String url)
    {
        // False for a null URL, so such items never start a fetch.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds the stored dialog texts from the item and an optional stream result.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 result)
    {
        String shoutcastInfo;
        // An empty result takes the else branch: title only, with no metadata block.
        if (result != null && result != TrackInfo2.empty())
        {
            String newLine = System.getProperty("line.separator");
            // A song title from the stream goes after a blank line: title "Morning Show" and song
            // "Track A" give Morning Show, an empty line, then Track A.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
            item.title + newLine + newLine + result.getSongTitle() : item.title;
            // The block lists online or offline status (any non-zero streamStatus reads as
            // online), current and unique listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo = new StringBuilder()
            .append(getString(result.streamStatus != 0 ? R.string.metadata_status_online
            : R.string.metadata_status_offline)).append(newLine)
            .append(getString(R.string.metadata_current_listeners,
            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newLine)
            .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
            .append(newLine)
            .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
            .append(newLine)
            .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate))).toString();
        }

        else
        {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are always blanked, which hides those sections in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch completes; posts the dialog change to the handler so it runs on the
     * activity's thread.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // No more task ref or pending item
        infoTask = null;
        pendingItem = null;

        // The task references are cleared at once, before the posted work runs.
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog is removed before the info dialog opens.
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    // Each new result starts at the top of the scroll view.
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Receives the toolbar colors; -1 for the calling color leaves the controls background
     * unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int calling, int toolbar)
    {
        if (calling != -1)
        {
            toolbarColor = calling;

            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // A toolbar value of -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(toolbar);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the controls; onStop undoes
     * each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Determine which type of player to use
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            // Set before binding so a repeated onStart, or playTrack, does not bind a second time
            // while the connection is pending.
            bindRequested = true;
            Intent intent = new Intent("com.obviZo.audio.action.START", null, this,
            AudioService.class);
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Same guard for the cache service binding.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service event receiver
        if (audioReceiver == null)
        {
            // The TRACK_CHANGED action is also registered for this receiver.
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // The manager comes from onCreate, which must have run already.
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Create the ringtone receiver
        if (ringtoneReceiver == null)
        {
            // Listens for the ringtone service's result actions.
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create the playlist manager receiver
        if (playlistReceiver == null)
        {
            // Receives every playlist manager outcome, including saves and errors.
            IntentFilter filter = new IntentFilter(
            "com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272119.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the binding connects, so the controls first show the idle state until
        // onServiceConnected updates them.
        refreshPlaybackUi();
    }

    /**
     * On a return to an expandable playlist, checks the manager's stored status to decide whether
     * to expand again or reload the saved list.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // The ad state is reset whenever the playlist is expandable.
            AdManager.reset();

            // Check the playlist status
            PlaylistStatus status = Audio272119_PlaylistManager.loadStatus(this);
            // EXPANDED status triggers a fresh expansion.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // 24 × 3600 × 1000 = 86,400,000 ms, the same limit onCreate uses.
                loadPlaylist(24 * 3600 * 1000L);    // Expire after one day
            }
        }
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

    @Override
    public void onPause()
    {
        super.onPause();
        // The position is saved on every pause so restoreListPosition finds it after a restart or
        // playlist swap.
        saveListPosition();
        retaining = false;
    }

    /**
     * Undoes onStart in reverse: saves an expandable playlist, cancels cache sync, unbinds both
     * services and unregisters all receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist if it's expandable and hasn't been saved
        if (playlistExpandable && !Audio272119_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        // Cancel the sync task
        if (cacheTask != null)
        {
            // Cancelled so it stops between tracks and its result is not applied to the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when the connection has not arrived yet, since bindService was already
        // called.
        if (serviceBound || bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Same rule for the cache binding.
        if (cacheBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        // Stop listening for messages
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear references
        titleView = null;
        // Cleared so the next onStart looks the views up again.
        seekBar = null;

        // No refresh spinner keeps running while the activity is stopped.
        stopRefreshAnimation();
    }

    /**
     * True only with a service and a playlist, and when isSamePlaylist matches this playlist with
     * the service's.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshAnimation()
    {
        // Before the menu exists, the request is remembered in progressPending and replayed by
        // onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;    // Start animating when the refresh item is ready
        }
    }

    /**
     * Clears any remembered request even when the menu item does not exist yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    // ------------------------------------------------
    // Methods to manage the playlist.
    // ------------------------------------------------

    private void expandPlaylist()
    {
        // Starts an expansion: a fresh empty playlist with the current modes becomes the manager's
        // current one, and the manager fills it from the resource arrays and answers with
        // PLAYLIST_EXPANDED.
        Intent expandIntent = new Intent("com.obviZo.Audio272119.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio272119_PlaylistManager.class);

        // The id and owner match the resource-built playlist in onCreate, so the two can be
        // compared.
        Playlist.PlaylistBuilder newPlaylist = new Playlist.PlaylistBuilder(this);
        newPlaylist.id = "Audio272119/playlist_21";
        newPlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylist.shuffleMode = getShuffleMode();
        newPlaylist.repeatMode = getRepeatMode();
        newPlaylist.ownerName = getClass().getName();

        // Set before the intent is sent, so the manager works on this playlist.
        Audio272119_PlaylistManager.setCurrentPlaylist(newPlaylist.build());

        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio272119_track_files);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio272119_track_titles);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio272119_track_descriptions);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio272119_track_types);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
        "Audio272119_playlist.json");
        // The manager saves after expanding, which is why the expanded handler does not save.
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        startRefreshAnimation();
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // Asks the manager to load the saved playlist file with an age limit; a result arrives as
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent loadPlaylistIntent = new Intent("com.obviZo.Audio272119.PlaylistManager.action.LOAD",
        null, this, Audio272119_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
        "Audio272119_playlist.json");
        loadPlaylistIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);
        startService(loadPlaylistIntent);
    }

    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.obviZo.Audio272119.PlaylistManager.action.SAVE",
        null, this, Audio272119_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
        "Audio272119_playlist.json");
        // The manager reads the playlist to save from its static current playlist, so it is set
        // before the intent goes out.
        Audio272119_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current track, in
     * the activity's private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Save the current list position
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as in an empty list, is stored as 0.
            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        // playbackState is the value syncPlaylistWithService copied from the
                        // service.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Missing data scrolls to row 0.
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    // ------------------------------------------------
    // Overrides from AndromoActivity.
    // ------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // The analytics activity type.
        return "Audio";
    }

    /**
     * The analytics title is the activity's title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272119_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static helper with the "material" theme name.
        return themeHelper.isParentReachable(this, "material");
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
     * Sets up the local broadcast manager, controls, list, restored state and launch request, then
     * builds or loads the playlist, and finally sets up volume keys, the ad and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base class must run first so that the layout queried below exists.
        super.onCreate(savedInstanceState);

        // Local broadcast manager for events from the services
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio272119_activity_title);

        // Initialize control buttons
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Without the stub, the play and pause lookups return null and the controls simply stay
        // unwired.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout from taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // Hide the media controls if they could not be inflated
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control found is wired to onClick; missing ones are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Create the recycler view with a vertical linear layout
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; it stays as set if the field was already assigned.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean getTrackInfo;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Info is requested again after recreation if the dialog was showing or a fetch was
            // still running.
            getTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            // These flags keep the refresh action and its animation state across recreation.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            getTrackInfo = false;
        }

        // Get request info
        Intent requestIntent = getIntent();
        if (requestIntent != null)
        {
            // -1 when the launching intent has no track to auto-play.
            autoPlayTrack = requestIntent.getIntExtra("AutoPlayTrack", -1);
            requestIntent.getBooleanExtra("fromNotification", false);
        }

        // A pending refresh never survives recreation; only autoPlayTrack can request playback at
        // start.
        refreshPending = false;

        // Get the current playlist
        if (!Audio272119_PlaylistManager.isLoading(this))
        {
            // When the manager is idle, an expandable playlist is loaded through it, and a plain
            // one is built from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272119_track_types, R.array
            .Audio272119_track_files);
            if (playlistExpandable)
            {
                // Expandable playlists get the refresh menu action.
                needRefreshAction = true;

                // Load regardless of age while track info is shown or requested; otherwise refresh once a day
                loadPlaylist(!showingTrackInfo && !getTrackInfo ? 86400000L : 0L);
            }

            else
            {
                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id is what isSamePlaylist-based checks compare against the expanded list's
                // id.
                builder.id = "Audio272119/playlist_21";
                Playlist.PlaylistBuilder resourcePlaylist = builder.addTracks(this,
                R.array.Audio272119_track_files, R.array.Audio272119_track_titles,
                R.array.Audio272119_track_descriptions, R.array.Audio272119_track_types);

                resourcePlaylist.source = Playlist.PlaylistSource.AUTOMATIC;
                resourcePlaylist.shuffleMode = getShuffleMode();
                resourcePlaylist.repeatMode = getRepeatMode();
                resourcePlaylist.ownerName = getClass().getName();
                // Built playlists take the current saved modes.
                playlist = resourcePlaylist.build();
                // Shows the list at once; playback waits for the service connection.
                updateRecyclerAdapter();
            }
        }

        else
        {
            // While the manager is still loading, the expandable flags are recomputed only on a
            // fresh start, since saved state already restored them.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio272119_track_types, R.array.Audio272119_track_files);
            }

            // An expansion in progress shows the refresh spinner.
            if (Audio272119_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Adjust the volume control
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads load into the content layout; onDelayedAdLoad repeats this.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the default display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The default display's rotation is read and stored.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 derives the control colors from the toolbar theme until onToolbarSwatchReady supplies
        // another color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the ad into the same layout as onCreate.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, drops the service and pending item references, and stops the
     * blink.
     */
    @Override
    public void onDestroy()
    {
        // Clear strong references
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // The service reference is only dropped here, not in onStop or on disconnect.
        audioService = null;

        // Stops the blink timer so it no longer toggles the view.
        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys written here are read back in onCreate.
        super.onSaveInstanceState(outState);

        // Save the current item being queried for track info
        if (pendingItem != null)
        {
            // Stored only while a fetch is pending, which makes onCreate request the info again.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Stored even when null, in which case onCreate restores null.
        outState.putString("LastBad7Html", lastBadHtml);

        // Save track info state
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // All dialog texts are stored, even when the dialog is closed.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The refresh state and the expandable flag survive recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the current status
        outState.putString("StatusText", statusText);
    }

}
