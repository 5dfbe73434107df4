/*
 * Shows a track list with transport controls and keeps it in step with a bound AudioService and
 * AudioCacheService, which both connect in onStart and disconnect in onStop. The playlist is
 * either built straight from resource arrays or loaded and expanded by
 * Audio272116_PlaylistManager. That manager reports back through local broadcasts and hands the
 * resulting list over through its static getLoadedPlaylist. Playback, position and title changes
 * arrive as local broadcasts from the audio service and are applied only when the service holds
 * this screen's playlist. Shuffle and repeat choices are kept in shared preferences, and the list
 * scroll position in activity preferences. The context menu runs per-track actions, including the
 * two-stage permission chain for setting ringtone, notification and alarm sounds, cache downloads
 * and a track-info lookup shown through two managed dialogs.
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
 * The activity is its own click listener, item-click listener and context-menu creator, so the
 * PlaylistAdapter and every control button report back to methods here. The playlist, audioService
 * and audioCacheService fields are shared by the receivers, the service connections and the
 * background cache task.
 */
public class Audio272116 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Registered with the local broadcast manager in onStart for the RINGTONE_SET and ERROR
     * actions of SetRingtoneService, and unregistered in onStop.
     */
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Applies playback broadcasts from the audio service to the seek bar, time texts, title and
     * play/pause buttons. It is registered in onStart for state, position, now-playing text, track
     * and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();

            // This gate drops every broadcast unless the service holds the same playlist as this
            // screen, so playback started from another list never moves this seek bar or title.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) 
            {    
                String stateName = intent.getStringExtra("com.obviZo.extra.STATE");
    
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
    
                // The STATE extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                
                switch (state)
                {
                // Preparing shows the pause button, since updatePlayPauseButtons(true) re-checks
                // that this playlist is current, and resets position and time to zero before the
                // new track's duration is known.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    
                    setCurrentTimeText("0:00");
                    
                    break;
                    
                case Stopped:
                    // onStop clears seekBar, so a Stopped broadcast that arrives after a restart
                    // looks the view up again before resetting it.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    
                    updatePlayPauseButtons(false); 
                    
                    stopTimeBlink();
                    
                    // The title is cleared only when it is not already the no-track text, so a
                    // stop never hides that message.
                    if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    
                    break;
                    
                case Playing:
                    // updateUi reads the prepared duration and position and schedules
                    // progressUpdater, so the buttons are updated after the seek bar range is set.
                    updateUi();
                    
                    updatePlayPauseButtons(true); 

                    stopTimeBlink();
                    
                    break;
                    
                case Paused:
                    updatePlayPauseButtons(false);
                    
                    // While paused, the blinker keeps toggling the current-time view's visibility.
                    // The Preparing, Stopped and Playing branches end it through stopTimeBlink.
                    if (blinker != null)
                        blinker.start();
                    
                    break;
                }
                
                // Update the playlist display.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // After every state change the adapter is told that all rows changed, so each
                // visible row is bound again against the new service state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null) 
                {
                    // The seek position is in the same units as the seek bar maximum, which
                    // updateUi takes from audioService.getDuration, so one value drives both the
                    // bar and the formatted time.
                    int seekPosition = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);     
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition)); 
                }
            }
            else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // The chosen title follows these rules. A null or empty title becomes the no-track
                // string. If the service is stopped and some other status is showing, the title
                // becomes empty. Otherwise the title is used as broadcast. For example, with the
                // service stopped and statusText holding "Song A", a broadcast of "Song A" blanks
                // the title view.
                if (title == null  ||  title.length() == 0)
                     title = getString(R.string.no_track);
                else if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped  &&  statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                
                setTrackTitle(title);
            }
            else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
            {
    
            }
            else if ("com.obviZo.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    // setTrackTitle also stores the error in statusText, so it survives a
                    // configuration change through the saved bundle.
                    setTrackTitle(errorMessage);  // Will also set status text.
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries for this playlist in line with files on disk and
     * with the service's playback state. doInBackground returns whether any entry changed, and
     * onPostExecute then redraws the list. The cache connection starts it after the cache service
     * is bound, and onStop cancels it.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * This field must be set before execute, because every step reads the playlist and both
         * services through it.
         */
        Audio272116 activity;
        
        @Override
        protected void onCancelled() 
        {
        }

        @Override
        protected Object doInBackground(Object[] args) 
        {
            // This flag becomes true as soon as one cache entry is changed, and onPostExecute uses
            // it to decide whether the list needs a full redraw.
            boolean result = false;
            
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // Check all items in the list to see if any cache states need updating.
                boolean cachingEnabled = NetworkState.isCacheAllowed();
                // Both network permissions are read once before the loop, so a setting change
                // during the scan affects only the next run.
                boolean autoDownloadEnabled = NetworkState.isDownloadAllowed();
                
                if (activity.audioService != null)
                {
                    // The playback-state marks below apply only when the service's playlist is
                    // this playlist. Otherwise any PLAYING or STREAMING mark in this list is reset
                    // to STOPPED.
                    boolean playlistIsCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem item = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();  // Dummy to avoid null ptr exc later.
    
                    boolean missing;
                    
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on every track, so cancelling the task from
                    // onStop ends the scan between items.
                    for (int track = 0; track < count  &&  !isCancelled(); ++track)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null)
                        {
                            // Cache entries are keyed by the track URL, so two items with the same
                            // URL share one cache state.
                            String key = audioItem.url;
                            boolean currentTrack = audioItem.isSame(item);
                
                            // Check cache status to see if it needs updating.
                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(key);
                                // For a pinned entry, only the flag is cleared, and only when its
                                // file is missing. The cache state of that entry is not changed
                                // here.
                                if (cache.pinned)
                                {
                                    // An entry counts as missing when caching is not allowed, when
                                    // it has no file name, or when its file does not exist. When
                                    // caching is off, a file still on disk is treated as missing.
                                    missing = (
                                            !cachingEnabled
                                            || activity.audioCacheService == null
                                            || cache.fileName == null
                                            || cache.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cache.fileName)).exists());
            
                                    if (missing)
                                    {
                                        activity.audioCacheService.setFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without its file drops back to NONE,
                                    // while one with its file gets its flag set. The result is
                                    // true in both cases, so any downloaded item makes the list
                                    // redraw.
                                    missing = (
                                            !cachingEnabled
                                            || activity.audioCacheService == null
                                            || cache.fileName == null
                                            || cache.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cache.fileName)).exists());
            
                                    if (missing)
                                    {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);  
                                    }
                                    else
                                        activity.audioCacheService.setFlag(key, true);
            
                                    result = true;
                                }
            
                                CacheItem.CacheState state = cache.state;
                                if (autoDownloadEnabled  &&  state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.streamType.isLive())
                                        activity.audioCacheService.downloadIfAbsent(audioItem.url);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING  ||  state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsCurrent || !currentTrack))
                                {
                                    // A leftover PLAYING or STREAMING mark on any track other than
                                    // the service's current one is reset to STOPPED.
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                
                            // This runs whether or not the track is downloaded, so a track being
                            // streamed is marked STREAMING in the cache. A stopped service leaves
                            // the mark as it is.
                            if (playlistIsCurrent  &&  currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service bound, only file existence is checked, and no playback
                    // state is written to the cache.
                    int count = currentPlaylist.size();
                    for (int track = 0; track < count  &&  !isCancelled(); ++track)
                    {
                        AudioItem audioItem = currentPlaylist.getItem(track);
                        if (audioItem != null)
                        {
                            String key = audioItem.url;
                            
                            // Check cache status to see if it needs updating.
                            if (activity.audioCacheService.isDownloaded(key))
                            {
                                CacheItem cache = activity.audioCacheService.getItem(key);
                                boolean missing;
                                if (cache.pinned)
                                {
                                    missing = (
                                            !cachingEnabled
                                            || activity.audioCacheService == null
                                            || cache.fileName == null
                                            || cache.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cache.fileName)).exists());
            
                                    if (missing)
                                    {
                                        activity.audioCacheService.setFlag(key, false);
                                        result = true;
                                    }
                                }
                                else if (cache.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    missing = (
                                            !cachingEnabled
                                            || activity.audioCacheService == null
                                            || cache.fileName == null
                                            || cache.fileName.length() == 0
                                            || !new File(activity.audioCacheService.getFilePath(cache.fileName)).exists());
            
                                    if (missing)
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    else
                                        activity.audioCacheService.setFlag(key, true);
            
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Object arg) 
        {
            // doInBackground always returns a boolean, so this cast and the unboxing that follows
            // cannot fail.
            Boolean refresh = (Boolean)arg;
            
            // Update the playlist display.
            if (!isCancelled()  &&  refresh  &&  activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }    
    

    //
    // Auxillary classes
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives results from Audio272116_PlaylistManager. The loaded or expanded list is never
         * inside the intent: it is read from the manager's static getLoadedPlaylist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // This check runs before the playlist field is replaced, so it compares the old
                // list with the service's list. A service with no playlist counts as already set.
                // With no service bound the flag stays false.
                boolean playlistAlreadySet = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistAlreadySet = (servicePlaylist == null ? true : servicePlaylist.isSamePlaylist(playlist));
                }
                
                // Shuffle and repeat are read from preferences and put back onto the new list, so
                // a list loaded from file never overrides the user's saved modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist tempList = Audio272116_PlaylistManager.getLoadedPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    // This hands the new list to the service only when the service is playing the
                    // same playlist, and keeps the playing track selected.
                    updateServicePlaylist(playlist);
                
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The just-loaded list is saved back through the manager with its modes
                    // applied.
                    savePlaylist();

                    // Hand the new list to the service if it was playing the previous one.
                    if (playlistAlreadySet)
                    {
                        // playlistAlreadySet can only be true when audioService was non-null
                        // above, so this dereference needs no separate check.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                
                    updateUi();
                
                    if (audioService != null  &&  isCurrentPlaylistPlaying())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            // Audio is paused, so animate current time to show it isn't running.
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, the playlist is rebuilt from the resource
                // arrays, and the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {                
                // This follows the loaded case, but does not call savePlaylist or updateUi. The
                // expand request asked the manager to save after expanding.
                boolean playlistAlreadySet = false;
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistAlreadySet = (servicePlaylist == null ? true : servicePlaylist.isSamePlaylist(playlist));
                }
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist tempList = Audio272116_PlaylistManager.getLoadedPlaylist();
                if (tempList != null)
                {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    
                    updateServicePlaylist(playlist);
                
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistAlreadySet)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                
                // The spinner is hidden even when no expanded list is available, so a failed
                // expand does not leave it running.
                hideRefreshSpinner();
            }   
            else if ("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obviZo.Audio272116.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String s = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (s != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expand error
                    // needs handling, and it stops the spinner that expandPlaylist started.
                    PlaylistStatus error = PlaylistStatus.valueOf(s);
                    switch (error)
                    {
                    case ERROR_EXPANDING:   // From expand.
                        hideRefreshSpinner();                            
                        break;
                    }
                }
            }
        }
    }

    
    //
    // Fields
    
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of this activity shares the same helper for the
     * parent-reachability check.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    
    /**
     * -1 marks a color not yet read. onCreate replaces it with the accent color, and it is later
     * passed to AppUtils.getAppName for the share fallback text.
     */
    int defaultColor = -1;

    /**
     * Set from the toolbar swatch and applied as the background of the music controls bar.
     */
    private int toolbarColor;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;



    // Following fields should be saved in config change bundle a saved instance state.  

    boolean showingTrackInfo;
    /**
     * This field and the next carry which sound type (1 ringtone, 2 notification, 3 alarm,
     * matching the context menu groups) and which track are waiting across the permission and
     * settings callbacks. -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The item whose info is being looked up. It is saved as GettingTrackInfo, and when it is
     * present after a restore, onCreate skips the automatic 24-hour refresh.
     */
    AudioItem pendingTrackItem;
    
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * progressRunning records that the refresh spinner was requested before the menu existed.
     * needRefresh decides whether the refresh menu item is kept. Both are saved in the instance
     * state.
     */
    private boolean progressRunning, needRefresh;
    /**
     * Text shown by the track-info dialog. It is filled by showTrackInfo and saved in the instance
     * state, so the dialog can be rebuilt after rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;   

    // Only saved in preferences
    private PlayerType playerType = PlayerType.STREAM; 
    
    /**
     * Set from the binder when the service connects, and cleared only in onDestroy. Every use
     * checks it for null, because broadcasts and clicks can arrive before the connection.
     */
    private AudioService audioService;

    /**
     * Created in the constructor. It blinks the current-time view while playback is paused.
     */
    private BlinkTimer blinker;

    /**
     * A bound flag is set in the connection callback, while a requested flag is set before
     * bindService. onStart binds only when neither is set, and onStop unbinds when either is.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
	private AudioCacheService audioCacheService;

    // The following fields don't survive a configuration change.
    // They are reconstructed in onCreate with the appropriate values.
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    private View trackInfoView;
    private AdViewHolder pendingLoader;
    /**
     * Endpoint compared in isDifferentFromLast. A live stream matching it skips the metadata fetch
     * and shows empty info. It is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager must expand. It drives
     * loading, saving and refresh behaviour in the lifecycle methods.
     */
    private boolean playlistExpandable;
    /**
     * pendingRefresh makes refreshList or the service connection start track 0 when set.
     * retainedForConfig is set when the activity is retained for a configuration change and
     * cleared again in onPause.
     */
    private boolean pendingRefresh, retainedForConfig;
    
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private TextView trackTitleView;
    /**
     * Mirrors whatever title or message was last shown. It is kept even when the title view is
     * missing, and it is saved and restored through the bundle.
     */
    private String statusText;

    /**
     * Looked up lazily and cached. updatePlayPauseButtons always shows exactly one of them.
     */
    private ImageButton playButton, pauseButton;
    private PlaylistCacheTask playlistCacheTask;
    
    /**
     * Each flag enables one context-menu entry and its handler. The ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * applyThemeColors replaces both values during onCreate. These initial values remain only when
     * the toolbar theme attribute resolves to 0.
     */
    private int primaryColor = -0x20000001;
    private int secondaryColor = -0x20000001;
    /**
     * A single Toast is reused, so a new status replaces the text of the one on screen instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Toggled on every blinker tick, so the current-time view alternates between invisible and
     * visible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the looper of the thread that constructs the activity. Work that must run after
     * the current dialog step is posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Track index from the AutoPlayTrack intent extra, with -1 meaning none. It is used once by
     * refreshList or the service connection and then reset.
     */
    private int autoPlayTrack = -1;

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;
   
    
    // Constructor

    public Audio272116()
    {
    	super();
  
        // On each tick the time view takes the state named by blinkVisible, then the flag flips.
        // Starting from false, the ticks go invisible, visible, invisible, and so on.
        blinker = new BlinkTimer(new Runnable() {
                          public void run() {
                              if (currentTimeView != null) {
                                  int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                                  currentTimeView.setVisibility(vis);
                                  blinkVisible = !blinkVisible;
                              }
                          }
                      });
        
  	}

    //
    // Virtual methods overridden
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Class names from a resource array that the base activity uses to find this screen's
        // parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check is delegated to the shared static helper with the "material" style
        // name.
        return parentHelper.isParentReachable(this, "material");
    }

@Override
protected boolean isToolbarEnabled()
{
    return true;
}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272116_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected boolean isDetailActivity() { return false; }

    
    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that the base class inflates, and onCreate's view lookups
        // depend on its ids.
        setContentView(R.layout.audio_main);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	
    	// All three receivers are registered on this local manager, so they only see broadcasts
    	// sent inside this process.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    	
    	setToolbarTitle(R.string.Audio272116_activity_title);
        
        // The controls are inflated into the stub. Passing -1 as the inflated id (View.NO_ID)
        // keeps the id from the music_controls layout itself, which onToolbarSwatchReady later
        // looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }
        
        // The buttons are cached here so that updatePlayPauseButtons and onClick use the same
        // views.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null)
            btn.setOnClickListener(this);
        
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setOnClickListener(this);

        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setOnClickListener(this);
        
        // The layout must contain this RecyclerView, because it is dereferenced here and in
        // several later methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        // The accent color is read only once per instance, since -1 is the unset marker.
        if (defaultColor == -1)
            defaultColor = AppUtils.getAccentColor(this);
        
        // True when a track-info lookup was underway before recreation. In that case the playlist
        // load asks for no automatic refresh.
        boolean refreshExisting = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These bundle keys must match the ones written in onSaveInstanceState exactly,
            // including their spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                refreshExisting = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear  = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            // A saved status, such as an error message, is shown again at once, before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A value of 0 or more is played once the playlist
            // and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchedAsHome = intent.getBooleanExtra("fromNotification", false);
        }
        
        pendingRefresh = false;

        // If the manager is already loading or expanding, its result will arrive as a broadcast,
        // so no second request is started.
        boolean hasExistingPlaylist = Audio272116_PlaylistManager.isLoadingOrExpanding(this);
        if (!hasExistingPlaylist)
        {
            // find out if a playlist resource exists that can be expanded. 
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272116_track_types, R.array.Audio272116_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // The refresh is skipped while track info is showing or being fetched. Otherwise
                // the load passes 86400000 ms, which is 24 hours, as the maximum age of the saved
                // list.
                boolean autoRefresh = !showingTrackInfo && !refreshExisting;   // Don't refresh if in any locked state
                
                // The age is sent to the manager as MAX_AGE_MILLISECS. The reply arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                startPlaylistLoad(autoRefresh ? 86400000L : 0L);
            }
            else  // Build the playlist directly from the resources.
            {
                // A list that needs no expanding is built synchronously here, with the same id,
                // source, modes and owner that expandPlaylist gives its seed list.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272116/playlist_20";
                builder = builder.addTracks(this, R.array.Audio272116_track_files, R.array.Audio272116_track_titles, R.array.Audio272116_track_descriptions, R.array.Audio272116_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build(); 
                
                refreshList();
            }
        }
        else
        {
            // Only on a cold start is the expandable check repeated. After recreation the flags
            // already came from the bundle.
            if (savedInstanceState == null)  // Cold startup, so need to check for playlist updates.
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272116_track_types, R.array.Audio272116_track_files);
                needRefresh = playlistExpandable;
            }

            // An expand already in progress shows the spinner now. If the menu is not built yet,
            // the request is remembered for onCreateOptionsMenu.
            boolean isExpanding = Audio272116_PlaylistManager.isExpanding(this);
            if (isExpanding) 
            {
                showRefreshSpinner();
            }
        }
                
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager manager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        
        // -1 makes applyThemeColors take text colors from the toolbar theme, until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }  // onCreate()
    

    @Override
    protected void onToolbarSwatchReady(int mainColor, int textColor) 
    {
        // -1 means the swatch gave no main color, so the controls keep their background, but the
        // text colors are still applied.
        if (mainColor != -1)
        {
            toolbarColor = mainColor;
            LinearLayout ctrls = (LinearLayout)findViewById(R.id.music_controls);
            if (ctrls != null)
                ctrls.setBackgroundColor(toolbarColor);
        }
        
        applyThemeColors(textColor);
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share item is always shown as an action with its own icon. Otherwise
        // it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null)
            {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null)
                {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item is available.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                showRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class completes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // Reads the player type preference each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before calling bindService, so a second onStart before the
        // connection completes does not bind twice.
        if (!serviceBound  &&  !bindRequested)
        {
            bindRequested = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound  &&  !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Receive broadcasts from Service
        if (audioServiceReceiver == null)
        {
            // Each receiver is created and registered only while its field is null. onStop
            // unregisters it and clears the field, so pairs stay balanced across restarts.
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

        // Receive broadcasts from SetRingtone service
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Receive broadcasts from the playlist manager
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272116.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Run before the service connects, this shows the idle state. The connection callback
        // calls it again with real values.
        updateUi();
    }
    

    @Override
    public void onPause()
    {
        super.onPause();   
        
        // Saving on every pause means the list reopens at the first fully visible row.
        saveListPosition();

        // Cleared here, then set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainedForConfig = false;
    }
    
    
    @Override
    public void onResume()
    {
        super.onResume();
       
    }

    
    @Override
    protected void onUserLeaveHint()
    {
        // Nothing
    }
    
 
    @Override
    public void onBackPressed() 
    {
    	super.onBackPressed();
    }

    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        // Marks that this instance is being kept for a configuration change before the base class
        // returns its retained object.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // When returning to an expandable list, the manager's stored status decides the next step.
        // EXPANDED triggers a fresh expand, and SAVED triggers a load that accepts a saved list up
        // to 24 hours old.
        if (playlistExpandable)
        {
            AdManager.reset();
            
            // The status is read from the manager's own storage, so it reflects work done while
            // this activity was stopped.
            PlaylistStatus status = Audio272116_PlaylistManager.readStatus(this);
            
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    
    @Override
    public void onStop()
    {
        super.onStop();
        
        // The list is saved unless the manager is already saving or expanding it, to avoid two
        // writes of the same file.
        if (playlistExpandable  &&  !Audio272116_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache scan reads this activity's services, so it is cancelled before they are
        // unbound below.
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
		
        // Unbinding happens even when only the request was made, since bindService was already
        // called, and both flags are reset so onStart binds again.
        if (serviceBound  ||  bindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound  ||  cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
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
        
        // These view references are dropped so later updates look the views up again after the
        // activity restarts.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }
    

    @Override
    public void onDestroy() 
    {
        // A lookup still running is cancelled, so its result cannot try to show a dialog on a
        // destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The service was already unbound in onStop, and clearing this reference leaves nothing
        // that points to it.
        audioService = null;
        
        if (blinker != null) blinker.stop();
        super.onDestroy();    	
    }

    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        AudioItem item = pendingTrackItem;
        if (item != null)
            outState.putParcelable("GettingTrackInfo", item);
        
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }


    //
    // Menu Handlers
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeat choices need a playlist and mark the item handled. The shuffle choices leave
        // handled false, so the base class also receives them after the mode is set.
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        // A null status means the mode changes without a toast.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // This always reports that there is no current track.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
            
        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        // The scroll position is saved before the expand, so refreshList can restore it when
        // PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            handled = true;
            saveListPosition();
            expandPlaylist();
            
            {
                String eventAction = getEventName();
                String scenarioName = this.getActivityTitleForAnalytics();
            }
            break;
            
        case R.id.share:
            {
                // The share text is built in this order. If the service is prepared, it uses the
                // now-playing title plus the URL when the item allows it. Otherwise it describes
                // the selected track. If both give nothing, it falls back to a listening line with
                // the app name.
                String status = "";
                if (audioService != null  &&  audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null  &&  title.length() > 0  && !title.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, title);
                    
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null  &&  audioItem.shouldShareUrl())
                    {
                        if (status.length() > 0)
                            status += " ";
                        status += audioItem.url;
                    }
                }
                else  // Not currently playing, so encode the currently selected track.
                {
                    // Only a selected track is described. An index of -1 leaves the text empty and
                    // falls through to the app-name text.
                    if (playlist != null  &&  playlist.getCurrentIndex() != -1)
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        status = describeItem(audioItem);
                    }
                }
            
                // The app-name fallback guarantees the share intent never carries empty text.
                if (status.length() == 0)
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
            
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");                                    
                intent.putExtra(android.content.Intent.EXTRA_TEXT, status); 
                startActivity(intent);   
                
                handled = true;
            }
            break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        
        return handled;
    }
    
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the sub-menu entry that matches the saved modes each time the menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }    
        
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null)
            {
                // Any mode not listed keeps the OFF entry chosen by the initial id.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                case OFF: 
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK: 
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS: 
                    id = R.id.repeat_mode_all;
                    break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }    
        
        return super.onPrepareOptionsMenu(menu);
    }
    

    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        // onCreateItemContextMenu gives every entry the track position as its item id, so the id
        // here is the track index. -1 marks an item that is not a track action.
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        
        // The group id selects the action. Groups 1 to 6 come from entries this class adds, and
        // later ids from PlaylistAdapter.addTrackItems.
        switch (item.getGroupId())
        {
        case 1:  // Set as ringtone
            if (ringtoneEnabled)
            {
                // Setting a sound is a two-stage chain. The system write-settings permission must
                // be granted first, then checkRingtonePermission asks for storage. The group
                // number doubles as the request code.
                if (canWriteSettings())
                    checkRingtonePermission(1, index);
                else
                    requestSettingsPermission(1, index);
            }
            break;
            
        case 2:  // Set as notification sound
            if (notificationEnabled)
            {
                if (canWriteSettings()) 
                    checkRingtonePermission(2, index);
                else
                    requestSettingsPermission(2, index);
            }
            break;
            
        case 3:  // Set as alarm sound
            if (alarmEnabled)
            {
                if (canWriteSettings())
                    checkRingtonePermission(3, index);
                else
                    requestSettingsPermission(3, index);
            }
            break;

        case 4:  // Share
            if (shareEnabled)
            {
                // The intent stays null when the item or the playlist is missing, and then only
                // the error toast is shown.
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String info = describeItem(audioItem);
                        if (info.length() == 0)
                            info = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)); 
                        
                        intent = new Intent(android.content.Intent.ACTION_SEND);      
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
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
                
                if (intent != null)
                    startActivity(intent);
            }
            break;
            
        case 6:  // Track info
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    // The item is stored before showDialog(3). onPrepareDialog for that progress
                    // dialog reads it and starts the lookup.
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            break;
            
        default: 
            {
                // Set by the reset-progress case, so the list is only redrawn when a stored
                // position was actually cleared.
                boolean needUpdate = false;
                switch (item.getGroupId())
                {
                case 14:   // Play immediately
                case 15:   // First in queue
                    playTrack(index);
                    
                    {
                        String eventAction = getEventName();
                        String scenarioName = this.getActivityTitleForAnalytics();
                    }
                    break;
                    
                case 11:   // Download and play
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.streamType.isLive())  // !Live
                        {
                            // Both pending intents use distinct request codes from
                            // RequestCodes.next, so the play intent and the load intent do not
                            // replace each other.
                            int requestCode = RequestCodes.next();
                            
                            Playlist sharedPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                            
                            if (sharedPlaylist != null)
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", sharedPlaylist.id);
                            
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272116_PlaylistManager.getActionPrefix());
                            
                            if (title != null  &&  !title.isEmpty())
                                playIntent.putExtra("com.obviZo.extra.TITLE", title);
                            
                            // Intent that lets the service reload the playlist.
                            Intent loadIntent = Audio272116_PlaylistManager.createLoadIntent(this, "Audio272116_playlist.json");
                            // The service gets a pending intent for loading
                            // Audio272116_playlist.json, so it can rebuild the playlist named by
                            // PLAYLIST_ID if it no longer holds it.
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            
                            // Launched once the download allows playback.
                            PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // The cache service fires the play intent once enough is downloaded.
                            // It is called directly when bound, or otherwise started with a
                            // DOWNLOAD intent that carries the same pending intent.
                            if (downloadIntent != null)
                            {
                                // When bound, the cache service's download method is called
                                // directly. The other path needs no binding, because startService
                                // creates the service.
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.url, false, true, downloadIntent);
                                else
                                {
                                    // Let the cache service do the download.
                                    Intent intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", downloadIntent);
                                    startService(intent);
                                }
                                
                                {
                                    String eventAction = getEventName();
                                    String scenarioName = this.getActivityTitleForAnalytics();
                                }
                            }
                            else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    
                    break;
                    
                case 12:   // Download
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null  &&  audioItem.isRemote()  &&  !audioItem.streamType.isLive())
                        {
                            if (audioCacheService == null)
                            {
                                // Let the cache service do the download.
                                Intent intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else  // Service is running, so call directly.
                            {
                                audioCacheService.downloadIfAbsent(audioItem.url);
                            }
                        }
                    }
                    break;
                    
                case 13:   // Cancel
                    if (playlist != null  &&  audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {   
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                    
                case 16:   // Pause
                    // Only if the service is playing this list.
                    if (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                    {
                        // Pause acts only when the service holds this playlist and the chosen row
                        // is its current track, so pausing another row does nothing.
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                case 17:   // Stop
                    // Only if the service is playing this list.
                    if (audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                    
                case 18:   // Reset Progress 
                    // For the current track the service also seeks to 0. For any other row only
                    // the stored cache position is cleared, and only when the cache service is
                    // bound.
                    if (audioService != null  &&  playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist())  &&  playlist.isCurrentIndex(index))
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // The stored position is keyed by the track URL taken from the
                            // playlist at this index.
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(index), 0);
                            needUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);
                            needUpdate = true;
                        }
                        
                        if (needUpdate)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                    
                case 19:   // Un-download
                    if (playlist != null)
                    {
                        // A bound cache service deletes the file directly. Otherwise a DELETE
                        // intent starts the service to do it.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                // Let the cache service do the delete.
                                Intent intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                            else  // Service is running, so call directly.
                            {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                    break;
                    
                default:
                    // Group ids not handled here go to the base class, which decides the result.
                    return super.onContextItemSelected(item);
                }
            }
            break;
        }
        
        // Every handled group returns true, including when its feature flag was off and nothing
        // happened.
        return true;
    }
    

    
    //
    // Listener implementations
    
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0)
            return;
     
        playTrack(position);

        {
            String eventAction = getEventName();
            String scenarioName = this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) 
    {
        // Every entry is added with the track position as its item id, which onContextItemSelected
        // turns back into the track index.
        if (playlist != null  &&  playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                
                int groupId = 6;
                // The track-info entry and the adapter's track items are added only when the item
                // exists. A missing item gets only the generic header.
                MenuItem menuItem = menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, position);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            
            // The ringtone entry also needs telephony, while the notification and alarm entries do
            // not.
            if (ringtoneEnabled  &&  hasTelephony())
            {            
                int groupId = 1;
                MenuItem menuItem = menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                int groupId = 2;
                MenuItem menuItem = menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                int groupId = 3;
                MenuItem menuItem = menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                int groupId = 4;
                MenuItem menuItem = menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    
    /**
     * Runs once the audio service binds. It syncs the UI, resumes the paused blink, settles which
     * playlist object both sides use, then plays any requested track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	// The binder is the service's ServiceBinder, and the service instance is taken from
        	// its reference.
        	audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;

            updateUi();   // Updates ui to correct state.
            
            // A paused service playing this list restarts the time blink that the Paused broadcast
            // would otherwise have started.
            if (audioService != null  &&  isCurrentPlaylistPlaying())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // Audio is paused, so animate current time to show it isn't running.
                    if (blinker != null)
                        blinker.start();
                }
            }
            
            // Need to load playlist.
            if (playlist != null  &&  audioService != null)
            {
                // There are three cases. An empty service takes this list. A service already
                // holding this playlist lends its instance, so both share one current index. A
                // service playing a different list is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }    
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // The service already holds this playlist, so use its copy.
                    playlist = servicePlaylist;
                    // The adapter is switched to the service's instance too. Otherwise the rows
                    // would show a different list object than the one being played.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter!= null)
                        adapter.setPlaylist(servicePlaylist);
                }
                
                // A requested track wins over pendingRefresh, and both are reset once used.
                if (autoPlayTrack >= 0)  // Does it need to play a track
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            
            // The indicators are refreshed from the saved modes now that the service can be a
            // fallback source.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
        	// Only the flag is cleared. audioService keeps its reference until onDestroy.
        	serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() 
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	// Runs once the cache service binds. It points the cache at its shared file, merges in
        	// any old per-activity file, then starts the scan task.
        	audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            
            // The current file is set before the merge, so Audio272116_cache.dat is merged into
            // audio_cache.dat and the scan that follows sees the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Audio272116_cache.dat");

            // The task reads the activity through this field, so it is set before execute.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio272116.this;
            playlistCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
        	cacheBound = false;
            // Clears the pending ad loader when the cache service goes away.
            pendingLoader = null;
        }
    };

    
    /**
     * Updates the seek bar and time once per second while the service is playing. It reposts
     * itself each run and stops once the service is no longer playing, audioService is null or
     * seekBar was cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() 
    {
        @Override
        public void run() 
        {
            if (audioService == null)
                return;
            
            if (seekBar != null)
            {                     
                // -1 means the position is unknown, and the time text then shows 0:00.
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // The run reposts itself on the seek bar view, so it only continues while playback
                // is active.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    
    
    /**
     * OnClick is the universal handler for all buttons in this activity.
     */
    @Override
    public void onClick(View v) 
    {
        // Every control button is dispatched here by view id.
        if (v == null) {
            return;
        }
        
        int id = v.getId();

        if (id == R.id.play) 
        {
            if (audioService != null)
            {
                // Play hands this list to the service first, so the service plays from this screen
                // even if it held another list.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                // Start the service using the intent.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play resumes from the playlist's selected track, or from track 0 when there is
                // no playlist.
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);

                startService(intent);
                
                {
                    String eventAction = getEventName();
                    String scenarioName = this.getActivityTitleForAnalytics();
                }
            }
        } 
        else if (id == R.id.pause) 
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.stop) 
        {
            if (audioService != null)
            {
                Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        }
        else if (id == R.id.prev) 
        {
            // If the service holds this list, it moves to the previous track. Otherwise only the
            // selection moves and the list is redrawn, with nothing played.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else  // Not playing, so at least set the current track.
            {
                // Without a playlist the user gets an error toast instead.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) 
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else  // Not playing, so at least advance to the next track, even though it won't play it.
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) 
        {
            // Shuffle toggles between the two modes, and the new state is announced in a toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            
            int resId; 
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                resId = R.string.audio_shuffle_is_on;
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                resId = R.string.audio_shuffle_is_off;
            }
            
            setShuffleMode(mode, getString(resId));
        }
        else if (id == R.id.indicator_repeat) 
        {
            Playlist.RepeatMode mode = getRepeatMode();
            int resId;
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            switch (mode)
            {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                resId = R.string.repeating_current_song;
                break;
                
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                resId = R.string.repeating_all_songs;
                break;
                
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                resId = R.string.repeat_is_off;
                break;
                
            default:   // return not break, so that mode isn't reset.
                return;
            }
            
            setRepeatMode(mode, getString(resId));
        }
    }

    
   
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while the info is
        // fetched. Other ids go to the base class.
        switch (id) 
        {
        case 2:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                
                // The inflated view is kept in a field, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
                                                                         @Override
                                                                         public void onClick(DialogInterface dialog, int which) 
                                                                         {
                                                                             // Both OK and cancel clear showingTrackInfo, so the
                                                                             // dialog is not restored after the next recreation.
                                                                             showingTrackInfo = false;
                                                                         }
                                                                     }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        showingTrackInfo = false;
                    }
                });
                
                dialog = builder.create();
            }
            break;
            
        case 3:  // Progress Dialog
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                     @Override
                     public void onCancel(DialogInterface dialog) 
                     {
                         // Cancelling stops the lookup and removes dialog 3, so the next
                         // showDialog(3) builds a fresh progress dialog.
                         if (metadataTask != null)
                         {
                             metadataTask.cancel(true);
                             metadataTask = null;
                             pendingTrackItem = null;

                             removeDialog(3);
                         }
                     }
                 });
            }
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }
    

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        switch (id)
        {
        case 2:
            {
                // The fields are filled only while showingTrackInfo is set. Each optional field
                // shows its heading, separator and text only when its value is non-empty, and
                // hides all three otherwise.
                if (showingTrackInfo  &&  trackInfoView != null)
                {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null  &&  trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
        
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // The album, year, stream summary and description blocks below follow the same
                    // visible-or-gone pattern as this artist block.
                    if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
    
                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                                public void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        case 3:
            {
                // Each showing of the progress dialog starts one lookup for the pending item.
                // Which kind depends on whether it is a live stream, an asset or another media
                // file.
                AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams are queried through a stream metadata task, but only when the
                    // URL differs from lastBadHtml.
                    if (item.streamType.isLive())  // Stream
                    {
                        // The task is stored in metadataTask, so cancelling the dialog or
                        // destroying the activity can stop it.
                        if (isDifferentFromLast(item.url))
                        {
                            pendingTrackItem = item; 
                            
                            final AudioItem finalItem = item;
                            MetadataTask2 streamTask = new MetadataTask2(new Audio272116$16(this, finalItem));
                            metadataTask = streamTask;
                            streamTask.execute(item.url);
                            return;
                        }
                        
                        // Same endpoint as the last failed lookup, so don't fetch it again.
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    
                    // Media file
                    pendingTrackItem = item;
                    
                    // Assets and other media files share one result listener built with the item.
                    final AudioItem finalItem = item;
                    Audio272116$17 listener = new Audio272116$17(this, finalItem);
                    
                    // An asset is opened through the asset manager after the playlist folder is
                    // put in front of the path. For example, folder "audio" and URL "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        try 
                        {
                            String path = item.url;

                            // A null or empty folder leaves the path unchanged.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null  &&  !"".equals(folder))
                                path = folder + "/" + path;

                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(descriptor);
                            return;
                        }
                        catch (IOException e) 
                        {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // item is handed to a runnable posted on the handler, so nothing runs
                            // while the dialog is still being prepared.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                                handler.post(new Audio272116$18(this, finalItem));
                            return;
                        }
                    }
                    
                    // Anything that is neither live nor an asset is read by MetadataTask straight
                    // from its URL.
                    MetadataTask mediaTask = new MetadataTask(listener);
                    metadataTask = mediaTask;
                    mediaTask.execute(item.url);
                    return;
                }
                
                // Nothing to look up, so just remove the progress dialog (after it has had
                // a chance to appear)
                final Runnable code = new Runnable() 
                {
                    public void run() 
                    {
                        removeDialog(3);
                    }
                };
                
                if (handler != null)
                    handler.post(code);
            }
            break;
        }
    }

    
    //
    // Ui
    
    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the
     * state of the audio service.
     */
    private void updateUi()
    {
        // The seek bar is looked up on every call, because onStop clears the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // There are two paths. When the service holds this playlist, the bar is enabled and
            // filled from the service. Otherwise every control is reset to the idle state.
            if (audioService != null  &&  isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                
                // An unprepared player has no duration, so only the progress is reset.
                if (audioService.isPrepared())
                {
                    // The maximum is the service duration, which puts POSITION_CHANGED values and
                    // seekTo in the same units.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view exists yet or the no-track
                    // text is showing, so an error or status message stays visible.
                    if (trackTitleView == null  ||  statusText == null  ||  statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());   
                
                    // -1 means the position is unknown and is shown as 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Starts the once-per-second progress updates while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
            
                // Seek as the user drags.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                    {
                        // Only user drags seek, so the programmatic setProgress calls above do not
                        // trigger seeks. The time text follows the drag even when this list is not
                        // playing.
                        if (fromUser == true  &&  audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            
                            // Update the current to follow the moving progress.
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

                // The buttons match the service's actual playing state.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            
            // Idle state: bar disabled and zeroed, play button shown, both times at 0:00 and the
            // blink stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            
            updatePlayPauseButtons(false);
            
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            
            // With no service bound, a restored status such as an error message is kept. Once the
            // service is bound, or when there is no status, the no-track text is shown.
            if (audioService != null  ||  statusText == null)
                setTrackTitle(getString(R.string.no_track));
           
            stopTimeBlink();
            
            // Redraws every row, so none of them keeps a stale playback mark.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Returns "audio_event", built by lowercasing the activity type.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    
    /**
     * -1 takes the primary text color from the toolbar theme. Any other value is used directly.
     * The secondary color is derived from the primary through the same theme and is used for the
     * shuffle and repeat indicators.
     */
    private void applyThemeColors(int textColor)
    {
        // If the theme attribute resolves to 0, primaryColor keeps its previous value.
        if (textColor == -1)
        {
            int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else
            primaryColor = textColor;
        
        // Without a toolbar theme, both colors end up the same.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        
        // These lookups use local views, so the cached button fields are not touched.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // The indicators use the secondary color here. updateShuffleIndicator and
        // updateRepeatIndicator switch to the primary color when a mode is active.
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }
    
    
    /**
     * Shows exactly one of play and pause, with pause meaning playback is active for this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // A true request is downgraded when the service is playing another playlist, so this
        // screen then shows play.
        if (isPlaying)
            isPlaying = isCurrentPlaylistPlaying();
        
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    
    
    /**
     * SHUFFLE is drawn in the primary color and SEQUENTIAL in the secondary color with the shuffle
     * icon. Only SEQUENTIAL and the default case set the drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            
            switch (mode)
            {
            case SHUFFLE:
                color = primaryColor;
                break;
                
            case SEQUENTIAL: 
                color = secondaryColor;
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            default:  // Same as sequential, for now.
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    
    /**
     * OFF uses the plain icon in the secondary color. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both finally tinted with the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            
            switch (mode)
            {
            case OFF:
                color = secondaryColor;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
                
            case ONE_TRACK:
                color = primaryColor;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
                
            case ALL_TRACKS:
                color = primaryColor;
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                break;
             
            default:  // Same as off, for now.
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    
    /**
     * Sets the title view and records the same text in statusText, which other code compares with
     * the no-track string and which is saved across recreation.
     */
    private void setTrackTitle(String title)
    {                
        // Stored even when the view cannot be found, so later checks and the saved state still see
        // the latest text.
        statusText = title;
            
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    
    /**
     * The view is looked up lazily and cached, so the blinker and the seek listener work on the
     * same TextView.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }
    

    /**
     * Null or empty messages are ignored. A single Toast is created on first use and has its text
     * replaced afterwards.
     */
    private void showToast(String s)
    {
        if (s != null  &&  s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    
    // Stops the blinking of the current time and leaves it visible.
    private void stopTimeBlink()
    {
        // The time view is left visible when the blink stops. Nothing happens if the view has not
        // been looked up yet.
        if (blinker != null  &&  currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    
    //
    // Private
    
    
    private static boolean hasExternalStorage()
    {
        // True only when external storage is mounted, which setRingtoneOrSound checks before
        // sending a file to SetRingtoneService.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    

    /**
     * A missing telephony manager counts as having telephony. Only a phone type of NONE disables
     * the ringtone entry and sound.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean has = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        
        return has;
    }
  
        
    /**
     * Second stage of the sound chain. It records the request, checks the storage write
     * permission, and either sets the sound now or asks for the permission. The request codes 1, 2
     * and 3 map to RingtoneManager types 1, 2 and 4 (ringtone, notification, alarm).
     */
    private void checkRingtonePermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        // With the permission already granted, the sound is set immediately and the pending fields
        // are cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
            case 1:  
                setRingtoneOrSound(trackIndex, 1);
                break;

            case 2:  
                setRingtoneOrSound(trackIndex, 2);
                break;

            case 3: 
                setRingtoneOrSound(trackIndex, 4);
                break;
            }
            
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // When Android suggests a rationale, a confirmation dialog comes first. OK requests
            // the permission, and cancel or dismiss clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                                  new DialogInterface.OnClickListener() {
                                      @Override 
                                      public void onClick(DialogInterface dialog, int which)
                                      {
                                          switch (which)
                                          {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              // The pending request code is reused as the
                                              // permission request code, so
                                              // onRequestPermissionsResult can switch on the same
                                              // 1 to 3 values.
                                              ActivityCompat.requestPermissions(Audio272116.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                              break;
                                              
                                          default:
                                              pendingRequestCode = -1;
                                              pendingTrackIndex = -1;
                                              break;
                                          }
                                      }
                                  }, 
                                  new DialogInterface.OnCancelListener() 
                                  {
                                      @Override
                                      public void onCancel(DialogInterface arg0) 
                                      {
                                          pendingRequestCode = -1;
                                          pendingTrackIndex = -1;
                                      }
                                  });
            }
            else
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }

    
    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any type other than
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
            
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    
    /**
     * Checks storage, the index, live streams and telephony for ringtones, then asks
     * SetRingtoneService to do the work with the item, the playlist folder and the sound type. Its
     * reply goes to SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int index, int type)
    {
        // The check on storage comes first, so even an invalid index gets the storage message when
        // no external storage is mounted.
        if (!hasExternalStorage())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
 
        if (playlist != null)
        {
            // An out-of-range index yields null and the could-not-get-item toast.
            AudioItem selectedAudioItem = (playlist.isValidIndex(index) ? 
                                               playlist.getItem(index)
                                               : null);
            
            if (selectedAudioItem != null)
            {
                // A live stream has no file to set, so it is refused for every sound type.
                if (selectedAudioItem.streamType.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony()  &&  type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                    
                // The folder is sent along so the service can resolve the item's path just as the
                // asset lookup does.
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
                intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
                intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
                
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();                        
        }
    }
    
    
    /**
     * First stage of the sound chain. After a confirmation dialog, it opens the system screen for
     * modifying settings. onActivityResult resumes with the storage check when access was granted.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        
        String message = getString(R.string.write_settings_permission_request); 
        showConfirmDialog(message, 
                          new DialogInterface.OnClickListener() {
                              @Override 
                              public void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                  case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          // ACTION_MANAGE_WRITE_SETTINGS opens the per-app system
                                          // settings page named by the package URI.
                                          Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The URI names this app's package, so the settings page
                                          // opens on this app's entry.
                                          intent.setData(Uri.parse("package:" + "com.obviZo"));
                                          // Request code 50 is the one onActivityResult checks for
                                          // this screen.
                                          startActivityForResult(intent, 50);
                                          
                                      }
                                      break;
                                      
                                  default:
                                      pendingRequestCode = -1;
                                      pendingTrackIndex = -1;
                                      break;
                                  }
                              }
                          }, 
                          new DialogInterface.OnCancelListener() 
                          {
                              @Override
                              public void onCancel(DialogInterface arg0) 
                              {
                                  pendingRequestCode = -1;
                                  pendingTrackIndex = -1;
                              }
                          });
    }
    
    
    /**
     * One listener serves both buttons, so each handler tells OK from cancel by the which
     * argument. A separate listener handles back-press dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        // The dialog is built and shown in one chain, and no reference to it is kept.
        ad.setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(cancelListener).create().show();
    }

    
    /**
     * Codes 1 to 3 set ringtone, notification or alarm when the first result is a grant. The
     * pending fields are cleared afterwards whatever the outcome, including for codes passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        switch (requestCode)
        {
        case 1:  
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrSound(pendingTrackIndex, 1);
            break;

        case 2: 
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrSound(pendingTrackIndex, 2);
            break;
            
        case 3: 
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneOrSound(pendingTrackIndex, 4);
            break;
            
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        // Clearing the fields here means a later stray callback cannot reuse a stale track index.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    
    
    /**
     * Result of the write-settings screen. If access is now granted and a request is still
     * pending, the chain continues with the storage check. Otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                // Both pending values must still be set, because cancelling the earlier dialog
                // clears them.
                if (pendingRequestCode != -1  &&  pendingTrackIndex != -1)
                    checkRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    
    /**
     * The per-app write-settings permission only exists from API 23. Earlier versions always
     * return true.
     */
    private boolean canWriteSettings()
    {
        boolean can = true;
        // On API 23 and up, Settings.System.canWrite reports the user's current grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  // sdk >= 23
            can = android.provider.Settings.System.canWrite(this);
        else
            can = true;
        
        return can;
    }
    

    /**
     * Seeds the manager with an empty playlist carrying this list's id, modes and owner, then asks
     * it to expand the resource arrays into that list and save it to the JSON file. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.obviZo.Audio272116.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272116_PlaylistManager.class);
        
        // The seed list must be set before the service starts, because the manager reads it
        // through the static setLoadedPlaylist slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272116/playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        // The seed list matches the synchronous build in onCreate in id, source and owner.
        Audio272116_PlaylistManager.setLoadedPlaylist(builder.build());
        
        // Set up the sources for the playlist items.
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272116_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272116_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272116_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272116_track_types);

        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272116_playlist.json");
        // Because the expand saves its result, the PLAYLIST_EXPANDED handler needs no savePlaylist
        // of its own.
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        startService(intent);
        
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshSpinner();
    }


    /**
     * Binds the current playlist to the list view, restores the scroll position, then starts a
     * requested or pending track when the service can play it.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        
        // The adapter is created on first use. Later calls only swap its playlist, which keeps the
        // adapter object and its listeners.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272116));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
       
        // The scroll position is restored from activity preferences after the data is bound.
        restoreListPosition();
        
        // Autoplay happens only if the service is stopped, or paused on a different playlist. A
        // service already playing is left alone.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // The service's list is compared before playTrack replaces it.
                if (audioService.isStopped())
                    playTrack(autoPlayTrack);
                else if (audioService.isPaused()  &&  !isCurrent)  // Paused on another playlist
                    playTrack(autoPlayTrack);
                
                autoPlayTrack = -1;
            }
            else
            {
                // With no requested track and no pendingRefresh, nothing is played and the flag is
                // left unchanged.
                if (!pendingRefresh)
                    return;
                
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());                
                
                if (audioService.isStopped())
                    playTrack(0);
                else if (audioService.isPaused()  &&  !isCurrent)  // Paused on another playlist
                    playTrack(0);
            }
            
            pendingRefresh = false;
        }
    }

    
    // Hands a reloaded or expanded playlist to the audio service, keeping the current track selected.
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Runs after the playlist field was replaced by the manager's list. When the service plays
        // the same playlist, the new list gets the playing track and state before it is handed
        // over.
        if (audioService != null  &&  newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.getLock();

                // The service's list is checked against the activity's current list before any
                // merge.
                if (servicePlaylist != playlist)
                {
                    // When the service is playing a different playlist, the method returns early
                    // and the service keeps its list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    
                    // Find the currently playing track in the new list and select it.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if it points at the item actually playing.
                    // Otherwise the new list is searched for that item, then for its URL. For
                    // example, index -1 with the current track at position 5 of the new list
                    // selects 5.
                    if (index == -1  ||  !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOf(item.url);
                        }
                        else
                            index = -1;
                    }
                    
                    // An index not found in the new list leaves its selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied, so saveListPosition records what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            
            // Even when the service had no playlist, it receives the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    
    /**
     * Applies a shuffle mode to both this list and the service's list, updates the indicator,
     * stores the mode name under PLAYLIST_MODE and shows an optional status toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status)
    {
        if (playlist != null)
        {
            // Shuffle is applied at once to the list shown here, so the rows reflect the new order
            // on the next redraw.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist list;
        if (audioService != null)
            list = audioService.getPlaylist();
        else
            list = null;
        
        if (list != null)
        {
            list.shuffleMode = mode;
            // The service list is shuffled only when its order differs from this list. When both
            // are the same object, it was already shuffled above and is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE  &&  (playlist == null || !list.hasSameOrder(playlist)))
            {
                list.shuffle();
            }
        }
        
        updateShuffleIndicator(mode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit(); 
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode read sees the new value.
                editor.commit();
            }
        }
        
        if (status != null  &&  status.length() > 0)
            showToast(status);
    }
    
    
    /**
     * Sends the repeat mode to the service and this list, updates the indicator, stores the name
     * under REPEAT_MODE and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status)
    {
        // The service gets the mode through its setter instead of its playlist field.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        
        updateRepeatIndicator(mode);
        
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit(); 
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        if (status != null  &&  status.length() > 0)
            showToast(status);
    }

    
    /**
     * Builds the share sentence for a track. An item without a title falls back to its URL. With a
     * title, any artist, album and year go in parentheses, then the URL if the item allows
     * sharing. The result is wrapped in the listening_to string, or is empty when nothing was
     * found.
     */
    private String describeItem(AudioItem item)
    {
        String s = "";
        
        if (item != null)
        {
            // A missing title means the URL is used as is, and the details below are skipped.
            s = item.title;
            if (s == null  ||  s.length() == 0)
            {
                s = item.url;
                
                if (s == null  ||  s.length() == 0)
                    s = "";
                else
                    s = item.url;
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null  &&  artist.length() > 0);
                boolean haveAlbum = (album != null  &&  album.length() > 0);
                boolean haveYear = (year != null  &&  year.length() > 0);
                
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    StringBuilder builder = new StringBuilder();
                    builder.append(s).append(" (");
                    
                    if (haveArtist)
                    {
                        builder.append(artist);
                        
                        if (haveAlbum)
                        {
                            builder.append(", ");
                            builder.append(album);
                        }
                            
                        if (haveYear)
                            builder.append(", ").append(year);
                    }
                    else if (haveAlbum)
                    {
                        builder.append(album);
                        if (haveYear)
                            builder.append(", ").append(year);
                    }
                    else if (haveYear)
                        builder.append(year);
                        
                    builder.append(")");
                    
                    s = builder.toString();
                }
                
                // The URL is added only for items whose shouldShareUrl allows it, after a space.
                if (item.shouldShareUrl())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.url;
                }
            }
        }
        // An empty description stays empty, so callers can detect it and use their own fallback.
        return s.length() == 0 ? "" : getString(R.string.listening_to, s);
    }

    
    /**
     * Records the first fully visible row, plus the playlist's state name and current index, in
     * this activity's private preferences.
     */
    private void saveListPosition()
    {
        if (listLayoutManager != null)
        {
            // -1, returned when no row is fully visible, is stored as 0.
            int position = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            
            // getPreferences is private to this activity and separate from the shared file used by
            // getPrefs.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        // The state and index are written only when a playlist exists.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    
    /**
     * Scrolls back to the stored row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            // A stored index past the end of a shorter new list is handed to the layout manager
            // unchanged.
            int position = preferences.getInt("listIndex", 0);
            
            if (listLayoutManager != null)
                listLayoutManager.scrollToPosition(position);
        }
    }

    
    /**
     * Shared preferences file for shuffle and repeat, read by the mode getters and written by the
     * mode setters.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
    }
    
    
  // Reads the saved setting, falling back to SEQUENTIAL; null only without preferences.
  private Playlist.ShuffleMode loadShuffleModePref()
  {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      // A stored value that is not a ShuffleMode constant name makes valueOf throw.
      if (prefs != null)
          mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())); 
      return mode;
  }
    
    
  /**
   * Reads the saved repeat mode, falling back to OFF when none is stored. It returns null only
   * when preferences are unavailable, and a stored name that is not a RepeatMode constant makes
   * valueOf throw.
   */
  private Playlist.RepeatMode loadRepeatModePref()
  {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null)
          mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      return mode;
  }

    
  /**
   * The saved preference wins. The playlist, the service and finally SEQUENTIAL are used only when
   * preferences are unavailable.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
      Playlist.ShuffleMode mode = loadShuffleModePref();
      // Because loadShuffleModePref defaults to SEQUENTIAL, this fallback runs only when getPrefs
      // returned null.
      if (mode == null)
      {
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
   * Same order as getShuffleMode, ending in OFF. With preferences available, the stored value or
   * OFF is always returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
      Playlist.RepeatMode mode = loadRepeatModePref();
      if (mode == null)
      {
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
     * True whenever the service holds this same playlist, whatever its playback state. Paused and
     * stopped count too.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null  &&  playlist != null  &&  playlist.isSamePlaylist(audioService.getPlaylist());
    }
   
    
    /**
     * The list travels through the manager's static slot, not the intent, so it is set before the
     * service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.obviZo.Audio272116.PlaylistManager.action.SAVE", null, this, Audio272116_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272116_playlist.json");
        // The slot is shared with expandPlaylist and the loaded-playlist handlers, so the last
        // call before the manager reads it decides what is saved.
        Audio272116_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    
    /**
     * Asks the manager to load the saved JSON list. The age limit decides whether the saved list
     * is accepted, and the reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long autoMilliseconds)
    {
        Intent intent = new Intent("com.obviZo.Audio272116.PlaylistManager.action.LOAD", null, this, Audio272116_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272116_playlist.json");
        // Callers pass 86400000 ms (24 hours) or 0.
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", autoMilliseconds);
        startService(intent);
    }
    
    
    /**
     * Selects the index in this list, then hands the list to the service and sends a play intent
     * for that index. Without an adapter item or a bound service, only the selection changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
            
        // The item is taken from the adapter, so the adapter must already be bound through
        // refreshList.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
        // The list must be handed over before the intent, because the service plays the given
        // index from its current playlist.
        if (item != null  &&  audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
                
            // Start the service using the intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            startService(intent);
            
            // Clearing the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
    
            // If the service is not yet bound, the play intent is reused to bind. updateUi then
            // runs in the connection callback instead of here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            
            updateUi();  
        }
    }


    /**
     * Fills the track-info fields from the item and any stream info, then shows dialog 2. All
     * dialog work is posted to the handler, so it runs after the current callback finishes.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // The lookup is finished, so the references used for cancelling it are cleared right away.
        metadataTask = null;
        pendingTrackItem = null;
        
        // The runnable first removes the progress dialog, then opens the info dialog.
        Runnable r = new Runnable() 
        {
            public void run()
            {
                removeDialog(3); // Progress dialog
                
                String summary;
                
                // Stream statistics are shown only for real stream info. The shared empty instance
                // yields just the item title and description.
                if (info != null  &&  info != TrackInfo2.empty())
                {
                    String sep = System.getProperty("line.separator");
                    // A non-empty song title follows the item title after a blank line. For
                    // example, item "Radio" with song "Tune" gives "Radio", a blank line, then
                    // "Tune".
                    trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + sep + sep + info.getSongTitle() : item.title);
                    // A non-zero streamStatus selects the online wording, and zero the offline
                    // wording.
                    boolean alive = (info != null  &&  info.streamStatus != 0);
                    summary = getString(alive ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep + 
                              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + sep + 
                              getString(R.string.metadata_peak_listeners, info.peakListeners) + sep + 
                              getString(R.string.metadata_max_listeners, info.maxListeners)  + sep + 
                              getString(R.string.metadata_bitrate, info.bitrate);
                }
                else 
                {
                    trackInfoTitle = item.title;
                    summary = "";
                }

                // For lookups without stream statistics, artist, album and year are always blank,
                // so only the title and description show.
                trackInfoShoutcast = summary;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;

                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);    // TrackInfo
                isDifferentFromLast(item.url);
            }
        };
        
        // The dialog runs later on the handler's looper.
        if (handler != null)
            handler.post(r);
    }
    
    
    /**
     * A null endpoint always counts as not different, which sends live streams straight to empty
     * info.
     */
    private boolean isDifferentFromLast(String endpoint)
    {
        // Equality is exact string comparison with lastBadHtml.
        boolean result = (endpoint != null  &&  !endpoint.equals(lastBadHtml));
        return result;
    }

    
    /**
     * Expands the refresh action view as a spinner. If the menu item does not exist yet,
     * progressRunning records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner()
    {
        boolean saveForLater;
        // Only a visible refresh item can show the spinner. Otherwise the request waits in
        // progressRunning.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            saveForLater = false;
        }
        else
            saveForLater = true;
        // True only while the spinner is still owed, and it is saved across recreation.
        progressRunning = saveForLater;
    }

    
    /**
     * Collapses the spinner if the menu item exists, and always drops any deferred spinner
     * request.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    
}
