/*
 * Runs a screen that lists audio tracks, controls a bound playback service and a bound cache
 * service, and reacts to their local broadcasts. onCreate builds a static playlist directly, or
 * asks the playlist manager service to load or expand one, and that result arrives later through
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers; onStop saves
 * the playlist, unbinds and unregisters. The playlist field is shared with the playback service:
 * the connection and broadcast handlers adopt or hand over a list when both describe the same
 * playlist, and isCurrentPlaylistPlaying gates most control updates on that match. Context menu
 * items carry the row position as item id and the action as group id.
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

public class Audio272184 extends AndromoActivity
		implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    // *********************************************
    // Constants
    // *********************************************

    private static final String CACHE_FILENAME = "Audio272184_cache.dat";
    /**
     * File the playlist manager loads from, expands into and saves to. loadPlaylist,
     * expandPlaylist, savePlaylist and the reload intent built for downloads all pass this same
     * name, so changing it in one place only would split the stored list.
     */
    private static final String PLAYLIST_FILENAME = "Audio272184_playlist.json";
    /**
     * Id given to the static playlist and to the list seeded before an expansion, and sent as the
     * playlist id extra with download play intents; the same-playlist checks throughout this class
     * compare lists carrying it.
     */
    private static final String PLAYLIST_ID = "Audio272184/playlist_45";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Several key strings differ from
     * their fields: LAST_BAD_HTML_STATE holds lastBadHtml, TRACK_INFO_MODULE_STATE holds
     * trackInfoShoutcast and TRACK_INFO_SONG_STATE holds trackInfoDescription, so keep both sides
     * in step when renaming either.
     */
    private static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_STATE = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
    private static final String TRACK_INFO_MODULE_STATE = "TrackInfoShoutcast";
    private static final String TRACK_INFO_SONG_STATE = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_STATE = "TrackInfoScrollY";
    private static final String STATUS_TEXT_STATE = "StatusText";
    private static final String NEED_REFRESH_STATE = "NeedRefreshAction";
    private static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    // Constants for dialog management
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. Showing DIALOG_PROGRESS starts the metadata fetch inside
     * onPrepareDialog, and the fetch result, through showTrackInfo, removes it and shows
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_PROGRESS = 3;

    // Request code for the system write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Delay in milliseconds between progressUpdater runs; the runnable reposts itself with this
     * delay only while the service reports that it is playing.
     */
    private static final int PERIODIC_SEEKBAR_UPDATE_DELAY_MILLISECS = 1000;

    // When expanded playlist cached, don't load again for this many milliseconds
    private static final int MAX_PLAYLIST_AGE_MILLISECS = 86400000;

    // Context menu ID ranges
    private static final int GROUP_RINGTONE_ID = 1;
    /**
     * Group ids picked apart by onContextItemSelected; the menu item id holds the row position. A
     * group not matched in that switch is handed to the base class, so new groups need a case
     * there as well as an entry in onCreateItemContextMenu.
     */
    private static final int GROUP_NOTIFICATION_ID = 2;
    private static final int GROUP_ALARM_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_TRACK_INFO_ID = 6;
    private static final int GROUP_DOWNLOAD_TRACK_ID = 11;
    private static final int GROUP_DOWNLOAD_AUDIO_ID = 12;
    private static final int GROUP_CANCEL_ID = 13;
    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_OPEN_WITH_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;
    private static final int GROUP_RESET_ID = 18;
    private static final int GROUP_DELETE_ID = 19;

    // Request permissions to write from link
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Sound request types, used both as pendingRequestType values and as permission request codes,
	 * so onRequestPermissionsResult can tell which RingtoneManager type to set when the grant
	 * comes back.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

    // *********************************************
    // Member variables
    // *********************************************

    // Broadcast Manager
    private LocalBroadcastManager broadcastManager;

    // Style used for the app name
    int titleStyle = -1;

    // Holds variables needed to update cache
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView = null;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it; showTrackInfo and the asset failure path set it back to null.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_PROGRESS) and read by
     * onPrepareDialog; it is saved across recreation, and onCreate treats its presence as a fetch
     * that was interrupted.
     */
    AudioItem pendingItem = null;
    /**
     * Restored from saved state and compared by isNewBadHtml against a live item's url; a live
     * stream whose url equals it gets no metadata fetch and shows only the item's own details.
     */
    volatile String lastBadHtml = null;

    /**
     * When set and no autoPlayTrack is waiting, the player connection and refreshList start track
     * 0; each of them clears it once used.
     */
    private boolean autoStartPending = false;
    /**
     * True while the track info dialog is meant to be up. The dialog's OK and cancel handlers
     * clear it, onPrepareDialog fills the view only while it is set, and it is saved with the
     * instance state.
     */
    boolean showingTrackInfo = false;
    /**
     * Text for the track info dialog, filled by showTrackInfo and saved and restored so
     * onPrepareDialog can rebuild the dialog after recreation; a null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's scroll view, read in onSaveInstanceState while the dialog
     * shows and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0
     * for each new result.
     */
    int trackInfoScrollY;

    // Used to save state during dialogs
    private boolean isRetaining = false;

    // Refresh Option menu item
    private MenuItem refreshMenuItem;
    /**
     * True when the refresh progress should show but the refresh menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is found. Saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept. It is set only for expandable playlists; when false,
     * onCreateOptionsMenu removes the item and refreshMenuItem stays null.
     */
    private boolean refreshNeeded;

    // Toolbar color
    private int toolbarColor;

    /**
     * The track list; its adapter is created lazily by refreshList, so code reading getAdapter
     * must cope with null until a playlist has been shown.
     */
    protected RecyclerView recyclerView;
    /**
     * Needed to read and restore the first fully visible row in saveScrollPosition and
     * restoreScrollPosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Play and pause occupy the same spot: updatePlayPauseButtons shows exactly one of them with
     * GONE on the other, so both references are cached here.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop; the null field is what prevents a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set from the binder in playerConnection and cleared only in onDestroy; callers check it for
     * null directly or through isCurrentPlaylistPlaying.
     */
    private AudioService audioService;
    /**
     * When null, download and delete actions fall back to starting the cache service with an
     * intent instead of calling its methods.
     */
    private AudioCacheService cacheService;

    /**
     * The list the adapter shows. It may be replaced by the service's own instance or by the
     * playlist manager's current list, and each replacement also repoints the adapter through
     * refreshList or setPlaylist.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily by the small setters below; onStop nulls trackTitleView and seekBar
     * and playTrack nulls trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    // Text shown in the track title view
    private String trackTitle;
    /**
     * Whether the track resources describe a playlist the manager must expand rather than one
     * built directly. It is saved across recreation and decides whether onStop saves the list and
     * onRestart reloads it.
     */
    private boolean playlistIsExpandable;

    // Released when the cache service disconnects
    private AdViewHolder serviceTracker;
    /**
     * Sound request waiting on a permission dialog or the write settings screen; -1 in both fields
     * means none. Every outcome path resets both together.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Player type read from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast, created on first use, so successive mode toggles update
     * one toast's text.
     */
    private Toast toast = null;

    /**
     * Bound is set when the cache connection arrives and requested when bindService is called, so
     * onStart binds at most once per start; onStop unbinds if either flag is set.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;

	// Theme colors
	private int primaryColor = -536870913;
    /**
     * Tints for the control icons and texts; applyToolbarColors overwrites both in onCreate and
     * again whenever a toolbar swatch arrives.
     */
    private int inactiveColor = -536870913;

	// Manage MediaPlayer connections
	private boolean serviceBound = false;
	/**
	 * Same pair of flags for the playback service: onStart binds only when neither is set,
	 * playTrack may bind as well, and onStop unbinds only when serviceBound and then clears both.
	 */
	private boolean bindRequested = false;

    // Manage options
    private boolean showRingtoneOption = true;
    /**
     * Switches read while building and handling the context and options menus; a false value both
     * hides the entry and makes its handler do nothing.
     */
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Phase of the pause blink: each tick shows the current time when true, hides it when false,
     * then flips the value.
     */
    private boolean titleBlinkOn = false;
    /**
     * Handler created on the activity's creating thread, used to post dialog work back to it from
     * fetch callbacks and showTrackInfo.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;

    // Playlist has element selected for auto-play
    private int autoPlayTrack = -1;

	// *********************************************
	// Inner classes
	// *********************************************

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		// Bind result for the playback service: take the instance, refresh the controls, reconcile
		// the activity's playlist with the service's, then run any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.service.get();

			// The flag is set before anything else so that playTrack and onStop see the connection
			// as live.
			serviceBound = true;

			// This runs before the playlist sync below, so it compares the activity's playlist
			// with whatever the service held before this screen connected.
			updatePlayerUi();

			// Start pulsing if necessary
			if (audioService != null)
			{
				// Restarts the blinking time when the screen returns to a paused track of this
				// playlist; otherwise only the Paused broadcast starts the blink.
				if (isCurrentPlaylistPlaying()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (titleBlinker != null)
					{
						titleBlinker.start();
					}
				}
			}

			// Sync our playlist with the service
            if (playlist != null && audioService != null)
            {
                // Three outcomes: the service has no tracks, so it takes this list; it holds the
                // same playlist, so the activity adopts the service's object and both share state;
                // or it holds a different playlist, which is left untouched.
                Playlist playerPlaylist = audioService.getPlaylist();

                // Use activity playlist if there isn't one in service
                if (playerPlaylist == null || playerPlaylist.size() == 0)
                {
                    // Whenever the service's playlist is set from this class, trackIndex goes to 0
                    // and auto-play is switched off; the track to play travels separately as the
                    // TRACK_INDEX extra of a play intent.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Use player playlist as long as it is the same
                else if (playlist.isSamePlaylist(playerPlaylist))
                {
                    // Use the service playlist for attribute updates too
                    playlist = playerPlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter has to be pointed at the adopted object, or the rows would keep
                    // drawing the old list while mode and index changes go to the shared one.
                    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playerPlaylist);
                    }
                }

                // A launch-intent track takes priority over the generic auto-start; both markers
                // are cleared so refreshList will not play again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Icons are refreshed after the sync because getShuffleMode and getRepeatMode fall
            // back to the playlist or the service when preferences are unavailable.
            updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared here; the audioService reference remains until onDestroy
			// nulls it.
			serviceBound = false;
		}
	};

    /**
     * Once the cache service connects, its cache file is selected, this screen's own cache file is
     * merged into it, and a background pass reconciles cache states with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cache service instance comes from the same binder type as the player service.
            cacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);

            // A new sync task is started on each connection; onStop cancels it. It reads this
            // activity's fields from its background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272184.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // serviceTracker is dropped along with the bound flag; cacheService keeps its
            // reference.
            cacheServiceBound = false;
            serviceTracker = null;
        }
    };

	/**
	 * Translates playback broadcasts into control updates. Every broadcast is ignored unless the
	 * service holds the same playlist as this activity, so events about another playlist leave
	 * these controls as they are.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Skip events if the other playlist is playing
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            // State changes carry the PlaybackState name as a string extra.
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState =
                        intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the sender must always include an
                // exact PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(playbackState);
                switch (state)
                {
                    // Preparing: shows the service's now playing text and the pause button, stops
                    // the blink, and rewinds the bar and time label to the start.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(
                                    audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Stopped: the seek bar may have been released in onStop, so it is looked up
                    // again. A title other than the no-track text is blanked rather than replaced.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (trackTitle != null &&
                                !trackTitle
                                        .equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Playing: updatePlayerUi reloads duration and position and restarts the
                    // periodic progress updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused: shows the play button and starts the blinking time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
			{
				// A position update is dropped while the seek bar is unreferenced, for example
				// after onStop until the next updatePlayerUi.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}

			else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked if the service has already stopped while a real
				// title is showing; an empty or missing text shows the no-track string.
				if (text != null && text.length() != 0)
				{
					// Clear the title once playback has stopped
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& trackTitle != null
							&& !trackTitle.equals(getString(
									R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}

				setTrackTitle(text);
			}

            else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }

            else if ("com.obviZo.broadcast.ERROR".equals(action))
			{
				// Errors replace the title text; a broadcast without a message leaves the title
				// unchanged.
				String message =
					intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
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
     * Receives the ringtone service's set and error broadcasts; neither branch changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }

            else if ("com.obviZo.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Applies results from the playlist manager service: a loaded or expanded list replaces the
     * activity's playlist, a failed load starts an expansion, and an expansion error hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: the service gets the new list
                // only if it has none or still holds the same playlist as the old one.
                boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap and written onto the loaded list, so the user's
                // saved shuffle and repeat choices carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist with saved attributes
                Playlist loadedList =
                        Audio272184_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen as it is.
                if (loadedList != null)
                {
                    // Use activity playlist
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Check service playlist
                    syncServicePlaylist(playlist);

                    // syncServicePlaylist may already have given the list to the service;
                    // refreshList then repoints the adapter, restores the saved scroll row and may
                    // start a pending auto-play.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save again so it picks up the options
                    savePlaylist();

                    // Update the service
                    if (syncWithService)
                    {
                        // Runs even when syncServicePlaylist returned early because the service
                        // list differed from the new one, as long as it matched the old one when
                        // checked above.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Refreshes the controls and resumes the blink if the service has this
                    // playlist paused.
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() ==
                           AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }

                }
            }
            else if ("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action))
            {
                // Failed to load - expand it
                // Will refresh when finished
                expandPlaylist();
            }

            else if ("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, except that this branch does not save again and always
                // hides the refresh progress, whether or not a list arrived.
                boolean syncWithService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Update the playlist with saved attributes
                Playlist loadedList =
                        Audio272184_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null)
                {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Same drill as loading
                    if (syncWithService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Called even when loadedList is null, so the progress action stops whenever an
                // expansion reports completion.
                hideRefreshAction();
            }
            else if ("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing for now
            }

            else if ("com.obviZo.Audio272184.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING gets a reaction; other statuses are ignored. A status
                // string that is not a PlaylistStatus name makes valueOf throw.
                String statusString = intent.getStringExtra(
                        "com.obviZo.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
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

	// Blinks the current time in the music controls while paused
	private BlinkTimer titleBlinker = new BlinkTimer(
        new Runnable()
        {
            // Blink tick: toggles the current time's visibility; stopTitleBlink stops the timer
            // and leaves the time visible.
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(titleBlinkOn ? View
                            .VISIBLE : View.INVISIBLE);
                    titleBlinkOn = !titleBlinkOn;
                }
            }
        });

    // Periodically updates the seek bar and the current time while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops rescheduling itself once the service is gone, the seek bar has been released
            // or playback is not playing; updatePlayerUi or a Playing broadcast starts it again.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the player is idle; the bar receives -1, which
                    // ProgressBar clamps to its lowest value, and the time label resets to 0:00.
                    if (position != -1) // not idle
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else // idle
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Posted on the seek bar's own message queue, so the next run happens on the
                    // UI thread one second later.
                    if (audioService.isPlaying())
                    {
                        // Repeat only if playing - run again in 1 second
                        seekBar.postDelayed(progressUpdater,
                                PERIODIC_SEEKBAR_UPDATE_DELAY_MILLISECS);
                    }
                }
            }
        }
    };

    // *********************************************
    // Overridden AndromoActivity Methods
    // *********************************************

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // App goes to background
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272184_activity_title);
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        // Parent activity class names come from a string array resource.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    private static ParentHelper activityHelper = new ParentHelper();

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    // *********************************************
    // Overridden Activity Event Methods
    // *********************************************

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires click listeners, restores dialog and flag state, then
        // either builds a static playlist at once or asks the manager service for an expandable
        // one.
        super.onCreate(savedInstanceState);

        // Broadcast Manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Activity Title - Mandatory
        setToolbarTitle(R.string.Audio272184_activity_title);

        // Expanded Layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The music controls are inflated from a stub; if inflation yields nothing the stub is
        // hidden instead.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking one from the stub.
            stub.setInflatedId(-1);     // avoids collision
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get the play and pause buttons
        if (playButton == null)
        {
            // Play and pause keep field references because updatePlayPauseButtons toggles them;
            // prev, next, shuffle and repeat only need this activity as their click listener.
            playButton =
                    (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton =
                    (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Recycler View
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row changes never resize the list, which lets RecyclerView skip relayout of the list
        // itself on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks titleStyle as not set; it becomes the accent color, later passed to
        // AppUtils.getAppName when building share text.
        if (titleStyle == -1)
        {
            titleStyle = AppUtils.getAccentColor(this);
        }

        // See if there was a saved state
        boolean isGettingTrackInfo = false;
        // A non-null bundle means the activity is being recreated, for example after rotation.
        if (savedInstanceState != null)
        {
            // Did we show the track info dialog?
            showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);

            // A saved pending item means a metadata fetch was running when the activity went away.
            pendingItem = savedInstanceState.getParcelable(
                    GETTING_TRACK_INFO_STATE);
            if (pendingItem != null)
            {
                isGettingTrackInfo = true;
            }

            // Everything else is for display only
            trackInfoTitle =
                    savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
            trackInfoAlbum =
                    savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
            trackInfoArtist =
                    savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
            trackInfoYear =
                    savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
            trackInfoShoutcast =
                    savedInstanceState.getString(TRACK_INFO_MODULE_STATE);
            trackInfoDescription =
                    savedInstanceState.getString(TRACK_INFO_SONG_STATE);
            trackInfoScrollY =
                    savedInstanceState.getInt(TRACK_INFO_SCROLL_STATE, 0);

            trackTitle = savedInstanceState.getString(STATUS_TEXT_STATE);
            // Restores the title text; setTrackTitle looks up the title view itself since none is
            // cached yet.
            if (trackTitle != null)
            {
                setTrackTitle(trackTitle);
            }

            // Other flags
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_STATE);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_STATE);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        // Check the intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launch intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-start is off at creation; only an explicit request sets it later.
        autoStartPending = false;

        // Helper method creates Playlist object
        if (!Audio272184_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Taken when no load or expansion is already running; otherwise the running job's
            // broadcast delivers the list and only the flags are set below.
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio272184_track_types,
                    R.array.Audio272184_track_files);
            if (playlistIsExpandable)
            {
                refreshNeeded = true;

                // A track info dialog in progress requests a max age of 0. Otherwise
                // MAX_PLAYLIST_AGE_MILLISECS is sent: 24 hours × 3,600 seconds × 1,000 gives
                // 86,400,000 ms, one day.
                if (isGettingTrackInfo || showingTrackInfo)
                {
                    // When the track shows up, we'll save it
                    loadPlaylist(0);
                }
                else
                {
                    // Cache for a day
                    loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
                }
            }

            // Generated playlists are always valid
            else
            {
                // Static playlists are built straight from the four parallel resource arrays,
                // stamped with the saved modes and this class as owner, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio272184_track_files,
                        R.array.Audio272184_track_titles,
                        R.array.Audio272184_track_descriptions,
                        R.array.Audio272184_track_types);
                // AUTOMATIC source, the saved modes and the owner name are applied to the builder
                // that addTracks returned.
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerName = getClass().getName();
                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, expandability is still computed so the
            // refresh item and onStop saving behave normally; after recreation the saved values
            // stand.
            if (savedInstanceState == null)
            {
                playlistIsExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio272184_track_types,
                                R.array.Audio272184_track_files);
                refreshNeeded = playlistIsExpandable;
            }

            // An expansion already running shows the refresh progress, deferred through
            // progressActive until the menu exists.
            if (Audio272184_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads load into the content ad area at creation and again in onDelayedAdLoad.
        AdManager.loadAd(this, layout);

        WindowManager wm = (WindowManager)getSystemService
            (Context.WINDOW_SERVICE);
        // Rotation at creation is kept in lastRotation; applyToolbarColors(-1) then applies theme
        // colors to the controls.
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Music bar colors
        applyToolbarColors(-1);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // The scroll row, the playlist's playback state and its current index are written to
        // preferences on every pause.
        super.onPause();

        // Save current top index
        saveScrollPosition();

        // Clears the marker that onRetainCustomNonConfigurationInstance sets.
        isRetaining = false;
    }

    @Override
    protected void onRestart()
    {
        // On return from the background an expandable playlist is refreshed: an EXPANDED status
        // triggers a new expansion, SAVED a load honoring the one-day age, and any other status
        // does nothing.
        super.onRestart();

        // Download a new version if necessary
        if (playlistIsExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio272184_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onStart()
    {
        // Binds both services and registers the receivers once per start; the requested flags stop
        // a second bind while one is still pending.
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // If we don't have a reference to the player, bind to the service
        if (!serviceBound && !bindRequested)
        {
            // Marked before binding, so another onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;

            Intent binderIntent = null;
            binderIntent = new Intent("com.obviZo.audio.action.START", null, this,
                    AudioService.class);
            binderIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it isn't running; the instance arrives later
            // in playerConnection.
            bindService(binderIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound the same way; its connection merges cache files and starts
        // the sync task.
        if (!cacheServiceBound && !cacheBindRequested)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            // Filters include CATEGORY_DEFAULT; an incoming intent carrying any other category
            // fails to match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (this.playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272184.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls with whatever service reference remains; the connection callback
        // refreshes them again once bound.
        updatePlayerUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist we may have fetched
        if (playlistIsExpandable && !Audio272184_PlaylistManager.isSavingOrExpanding(this))
        {
            // An expandable list is written back unless the manager is already saving or
            // expanding.
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            // Cancelled with interruption; its loop checks isCancelled before each track, and
            // onPostExecute skips the redraw once cancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound)
        {
            // Player unbinding also resets bindRequested, so the next onStart binds afresh.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbinds when a bind was only requested too, since bindService was called in either case.
        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Unregister our receivers
        if (audioServiceReceiver != null)
        {
            // Unregistering matches the null-guarded registration in onStart, and nulling lets the
            // next onStart register a fresh receiver.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views
        trackTitleView = null;
        // Released views are looked up again by the setters and by updatePlayerUi; progressUpdater
        // stops once seekBar is null.
        seekBar = null;
        // Collapses the refresh action and clears progressActive.
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancel it and then let go

        if (trackInfoTask != null)
        {
            // Cancels any metadata fetch and forgets the pending item before teardown.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Stops the blink timer so it no longer toggles the time view.
        if (titleBlinker != null) titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress; onPause clears it again.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onClick(View view)
    {
        // Clicks come from the play, pause, prev, next, shuffle and repeat buttons wired in
        // onCreate.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist; prev and next may have moved that index while nothing
        // was playing.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.obviZo.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop only send the matching action to the service.
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next go to the service only when it plays this playlist; otherwise they
            // move the local current index and redraw, so the next Play starts from the new
            // position.
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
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
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast
            // naming the new mode.
            switch (getRepeatMode())
            {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        boolean handled = false;
        // handled decides whether the base class also gets the item.
        switch (item.getItemId())
        {
            // The current track shortcut always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expanding so refreshList can restore it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String listeningTo = "";
                // Share text comes from, in order: a prepared service track's now playing text
                // plus its url when remote, the playlist's current item through
                // getListeningToText, then the app name.
                if (audioService != null && audioService.isPrepared())
                {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track)))
                    {
                        listeningTo = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (listeningTo.length() > 0)
                        {
                            // A separator only when text already precedes the url.
                            listeningTo += " ";
                        }

                        listeningTo += current.url;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    listeningTo =
                        getListeningToText(playlist.getCurrentItem());
                }

                // Fall back to the app name
                if (listeningTo.length() == 0)
                {
                    // Fallback used when neither the service nor the playlist produced text.
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, titleStyle));
                }

                // Share contents with other applications
                Intent intent = new Intent(
                        android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                handled = true;
                break;

            // The shuffle menu items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode
                                .SEQUENTIAL, null);
                break;

            // Repeat items apply only with a playlist, and count as handled only then.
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

            // Stop always counts as handled, even without a bound service.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent playIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Show the repeat and shuffle settings
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry for the saved shuffle mode: SEQUENTIAL maps to off, any other
        // mode to on.
        if (shuffleMenu != null)
        {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null)
            {
                MenuItem item = shuffleSubmenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ? R.id
                        .shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null)
            {
                // The off entry is the default for OFF and any mode not listed.
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item = repeatSubmenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }


    // We use context menu for item selections
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles long-press menu entries built by onCreateItemContextMenu and
        // PlaylistAdapter.addTrackItems.
        boolean handled = true;
        int itemId = item.getItemId();
        // Item ids are row positions set when the menu was built; NO_POSITION (-1) goes straight
        // to the base class.
        if (itemId != RecyclerView.NO_POSITION)
        {
            int groupId = item.getGroupId();
            switch (groupId)
            {
                // Play and open-with both play the chosen row.
                case GROUP_PLAY_ID:
                case GROUP_OPEN_WITH_ID:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_ID:
                    // Pause, stop and reset act only when the service holds this playlist and the
                    // chosen row is its current index; on any other row they do nothing.
                    if (audioService != null && playlist != null)
                    {
                        // Pause only if this is the current track
                        boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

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

                case GROUP_STOP_ID:
                    if (audioService != null && playlist != null)
                    {
                        // Stop only if this is the current track
                        boolean isValid = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);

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

                case GROUP_RINGTONE_ID:
                    // Sound options first need write access to system settings, granted without
                    // asking before API 23, then storage permission through
                    // requestSoundPermissionAndSet.
                    if (showRingtoneOption)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(REQUEST_RINGTONE, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_ID:
                    if (showNotificationOption)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(REQUEST_NOTIFICATION, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case GROUP_ALARM_ID:
                    if (showAlarmOption)
                    {
                        if (canWriteSettings())
                        {
                            requestSoundPermissionAndSet(REQUEST_ALARM, itemId);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                        }
                    }
                    break;

                case GROUP_TRACK_INFO_ID:
                    if (playlist != null)
                    {
                        // Stores the item and shows the progress dialog; onPrepareDialog starts
                        // the actual fetch.
                        AudioItem ae = playlist.getItem(itemId);
                        if (ae != null)
                        {
                            pendingItem = ae;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case GROUP_SHARE_ID:
                    if (showShareOption)
                    {
                        Intent shareIntent = null;
                        if (this.playlist != null)
                        {
                            AudioItem current = this.playlist.getItem(itemId);
                            if (current != null)
                            {
                                // Same text rules as the share action, without the service lookup.
                                String listeningTo =
                                        getListeningToText(current);

                                // Fall back to the app name
                                if (listeningTo.length() == 0)
                                {
                                    listeningTo =
                                            getString(R.string.listening_to,
                                                    AppUtils.getAppName(
                                                            this, titleStyle));
                                }

                                shareIntent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                        listeningTo);
                            }
                            else
                            {
                                Toast.makeText(this, R.string
                                        .error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_TRACK_ID:
                    // Don't download from live stream
                    if (this.playlist != null)
                    {
                        // Only remote, non-live items can be downloaded. A PendingIntent for the
                        // service's play action carries the row, the playlist id, the manager
                        // prefix and the title, plus a nested PendingIntent that reloads the
                        // playlist file.
                        AudioItem ae = this.playlist.getItem(itemId);
                        if (ae != null && ae.isRemote() &&
                                                  !ae.streamType.isLive())
                        {
                            // Each PendingIntent gets its own request code from RequestCodes.
                            int reqCode = RequestCodes.next();
                            Playlist cp = this.playlist;
                            String title = ae.title;

                            // Plays the track once it is downloaded
                            Intent listUpdateIntent = new Intent
                                    ("com.obviZo.audio.action.PLAY", null, this,
                                            AudioService.class);
                            listUpdateIntent.putExtra("com.obviZo.extra.TRACK_INDEX",
                                    itemId);
                            listUpdateIntent.putExtra("com.obviZo.extra.PLAYER_TYPE",
                                    0);
                            if (cp != null)
                            {
                                listUpdateIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
                                        cp.id);
                            }
                            listUpdateIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272184_PlaylistManager
                                    .getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                listUpdateIntent.putExtra(
                                        "com.obviZo.extra.TITLE",
                                        title);
                            }

                            // Intent that reloads the playlist
                            Intent loadIntent = Audio272184_PlaylistManager
                                    .newLoadIntent(
                                            this,
                                            PLAYLIST_FILENAME);
                            // The reload intent rides inside the play intent as a PendingIntent
                            // extra.
                            listUpdateIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            this,
                                            RequestCodes.next(),
                                            loadIntent, 0));

                            // Flags 0 create or reuse a PendingIntent matching this request code
                            // and intent.
                            PendingIntent playPendingIntent = PendingIntent
                                    .getService(this, reqCode,
                                            listUpdateIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // With the cache service bound the download is requested directly;
                                // otherwise the same request goes out as a DOWNLOAD intent with
                                // AUTOPLAY set and the play PendingIntent attached.
                                if (cacheService != null)
                                {
                                    cacheService.download(
                                            ae.url,
                                            false,
                                            true,
                                            playPendingIntent);
                                }
                                else
                                {
                                    Intent downloadIntent =
                                            new Intent(
                                                    "com.obviZo.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    downloadIntent
                                            .putExtra(
                                                    "com.obviZo.extra.FROM_URI",
                                                    ae.url);
                                    downloadIntent
                                            .putExtra(
                                                    "com.obviZo.extra.AUTOPLAY",
                                                    true);
                                    downloadIntent
                                            .putExtra(
                                                    "com.obviZo.extra.AUTOPLAY_INTENT",
                                                    playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_AUDIO_ID:
                    // Don't download from live stream
                    if (this.playlist != null)
                    {
                        AudioItem ae = this.playlist.getItem(itemId);
                        // Download without playing: same remote and non-live rule, AUTOPLAY false,
                        // no play intent.
                        if (ae != null && ae.isRemote() && !ae.streamType.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadIfAbsent(ae.url);
                            }
                            else
                            {
                                Intent browseIntent =
                                        new Intent(
                                                "com.obviZo.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                browseIntent
                                        .putExtra(
                                                "com.obviZo.extra.FROM_URI",
                                                ae.url);
                                browseIntent
                                        .putExtra(
                                                "com.obviZo.extra.AUTOPLAY",
                                                false);
                                startService(browseIntent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_ID:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (this.playlist != null && cacheService != null)
                    {
                        AudioItem ae = this.playlist.getItem(itemId);
                        if (ae != null)
                        {
                            cacheService.cancelDownload(ae.url);
                        }
                    }
                    break;

                case GROUP_RESET_ID:
                    // With a playlist and the player service present, reset seeks the service to 0
                    // when the row is the current track, and clears the stored resume progress for
                    // the row's url when the cache service is bound; either step triggers a
                    // redraw.
                    boolean needUpdate = false;
                    if (this.playlist != null && audioService != null)
                    {
                        boolean isSamePlaylist =
                                this.playlist.isSamePlaylist(
                                        audioService.getPlaylist());

                        // Reset only if this is the current track
                        boolean isValid = isSamePlaylist &&
                                this.playlist.isCurrentIndex(itemId);
                        if (isValid)
                        {
                            needUpdate = true;

                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        // Reset the cached resume position
                        if (cacheService != null)
                        {
                            needUpdate = true;
                            cacheService.setProgress2(
                                    playlist.getUrl(itemId),
                                    0);
                        }
                    }

                    if (needUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_DELETE_ID:
                    if (this.playlist != null)
                    {
                        AudioItem ae = this.playlist.getItem(itemId);
                        if (ae != null)
                        {
                            // Deletion calls the cache service directly when bound, otherwise
                            // sends a DELETE intent with the url.
                            if (cacheService == null)
                            {
                                Intent browseIntent =
                                        new Intent(
                                                "com.obviZo.AudioCache.action.DELETE",
                                                null,
                                                this
                                                        .getApplicationContext(),
                                                AudioCacheService.class);
                                browseIntent
                                        .putExtra(
                                                "com.obviZo.extra.FROM_URI",
                                                ae.url);
                                startService(browseIntent);
                            }
                            else
                            {
                                cacheService.deleteCached(ae.url);
                            }
                        }
                    }
                    break;

                default:
                    // Not one of ours, delegate
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            // Not one of ours, delegate
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the fetch, dialog and flag state that onCreate reads back.
        super.onSaveInstanceState(outState);

        // Only a non-null pending item is stored; onCreate treats its presence as an interrupted
        // fetch.
        if (pendingItem != null)
        {
            outState.putParcelable(GETTING_TRACK_INFO_STATE, pendingItem);
        }

        outState.putString(LAST_BAD_HTML_STATE, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it shows; otherwise the
        // key is absent and onCreate restores 0.
        if (showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_STATE, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
        outState.putString(TRACK_INFO_MODULE_STATE, trackInfoShoutcast);
        outState.putString(TRACK_INFO_SONG_STATE, trackInfoDescription);

        // Saved other flags
        outState.putBoolean(START_PROGRESS_STATE, progressActive);
        outState.putBoolean(NEED_REFRESH_STATE, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistIsExpandable);

        // The title text is saved so onCreate can show it again before the service reconnects.
        outState.putString(STATUS_TEXT_STATE, trackTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu, then trims share and refresh according to the flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is promoted to an always-visible toolbar icon, or removed when
        // showShareAction is false.
        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; its reference lets
        // showRefreshAction expand it, and a progress deferred earlier is applied now.
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int dialog)
    {
        // Creates the two managed dialogs; any other id goes to the base class.
        Dialog answer = null;

        switch (dialog)
        {
            // Track Info
            case DIALOG_TRACK_INFO:
            {
                // The info view is inflated once per dialog creation and kept in a field so
                // onPrepareDialog and onSaveInstanceState can reach its children.
                LayoutInflater li = LayoutInflater.from(this);
                this.trackInfoView =
                        li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id)
                            {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // and onSaveInstanceState stop treating the dialog as showing.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        });

                answer = builder.create();
            }
            break;

            case DIALOG_PROGRESS:
            {
                // Indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                answer = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface
                                .OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Cancelling the progress dialog cancels a running fetch, forgets
                                // the pending item and removes the dialog, so the next show
                                // creates a fresh one.
                                if (trackInfoTask != null)
                                {
                                    // Cancel action
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;

                                    pendingItem = null;

                                    // Close dialog
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
            }
            break;

            default:
                answer = super.onCreateDialog(dialog);
                break;
        }

        return answer;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // DIALOG_TRACK_INFO fills the view from the saved fields; DIALOG_PROGRESS starts the fetch
        // for pendingItem.
        super.onPrepareDialog(id, dialog);

        // Set Track Info
        if (id == DIALOG_TRACK_INFO)
        {
            // The view is filled only while showingTrackInfo; an empty or null title falls back to
            // the no-title string.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView textView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    String title = null;
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0)
                    {
                        title = this.trackInfoTitle;
                    }
                    else
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                // Each section (artist, album, year, stream status, description) has a heading, a
                // divider line and a text; all three are shown with the value or hidden with GONE
                // when it is null or empty. showTrackInfo sets artist, album and year to empty
                // strings, so those sections stay hidden after a fetch.
                View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View line =
                        trackInfoView.findViewById(R.id.artist_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Remove headers if no artist data
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Next section
                heading =
                        trackInfoView.findViewById(R.id.album_heading);
                line =
                        trackInfoView.findViewById(R.id.album_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);

                // Remove headers if no album data
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Next section
                heading =
                        trackInfoView.findViewById(R.id.year_heading);
                line =
                        trackInfoView.findViewById(R.id.year_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);

                // Remove headers if no year data
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Next section
                heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                // Remove headers if no shoutcast data
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(
                                this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                        trackInfoView.findViewById(R.id.description_heading);
                line =
                        trackInfoView.findViewById(R.id.description_line);
                textView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView
                                .setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after layout, when the scroll
                        // view knows its content height.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView
                                        .findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Fetch track info
        else if (id == DIALOG_PROGRESS)
        {
            // Starts the fetch for pendingItem: live streams use MetadataTask2, asset items use
            // AssetInfoTask on a file descriptor, and other items use MetadataTask on the url,
            // each with a callback built from this activity and the item.
            final AudioItem ae = pendingItem;

            if (ae != null)
            {
                if (ae.streamType.isLive())
                {
                    // A live url equal to lastBadHtml, or a null one, skips the fetch and shows
                    // the item's own details at once.
                    if (isNewBadHtml(ae.url))
                    {
                        pendingItem = ae;
                        Audio272184$16 callback = new Audio272184$16(this, ae);

                        MetadataTask2 nt = new MetadataTask2(callback);
                        trackInfoTask = nt;
                        nt.execute(ae.url);
                    }
                    else
                    {
                        // No usable track info
                        showTrackInfo(ae, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingItem = ae;

                    // The same callback serves both the asset and the url fetch.
                    Audio272184$17 callback = new Audio272184$17(this, ae);

                    if (ae.isAsset())
                    {
                        AssetInfoTask nt = new AssetInfoTask(callback);
                        trackInfoTask = nt;
                        try
                        {
                            // Asset path is folder/url when the playlist has a non-empty folder: a
                            // folder of audio and a url of a.mp3 open audio/a.mp3.
                            String filename = ae.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                filename = assetFolder + "/" + filename;
                            }
                            // openFd throws IOException for a missing or compressed asset; the
                            // catch clears the fetch state and posts a runnable built from this
                            // activity and the item.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            nt.execute(afd);
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();

                            // No media info
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio272184$18(this, ae));
                            }
                        }
                    }
                    else
                    {
                        // This can be expensive
                        MetadataTask nt = new MetadataTask(callback);
                        trackInfoTask = nt;
                        nt.execute(ae.url);
                    }
                }
            }

            // No item selected
            else
            {
                // No pending item: the dialog is removed and an error toast shown, posted so this
                // runs after the dialog's preparation returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Dismiss progress dialog
                            removeDialog(DIALOG_PROGRESS);

                            Toast.makeText(Audio272184.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the same content area after a delayed load.
        super.onDelayedAdLoad();

        LinearLayout layout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /*
     * ============================================
     * Music control views
     * ============================================
    */

    private void setTrackTitle(String text)
    {
        // Save in field
        trackTitle = text;

        // Update TextView if possible
        if (trackTitleView == null)
        {
            // The field keeps the text even when the view is missing, so updatePlayerUi and the
            // broadcast handler can compare against it and onSaveInstanceState can save it.
            trackTitleView =
                    (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The cached current time view is also the one the blink timer and stopTitleBlink toggle,
        // so those do nothing until it has been looked up here.
        if (currentTimeView == null)
        {
            currentTimeView =
                    (TextView)this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        // Total time view, looked up once and cached.
        if (totalTimeView == null)
        {
            totalTimeView =
                    (TextView)this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int itemPosition)
    {
        // Negative positions, such as NO_POSITION, are ignored.
        if (itemPosition < 0)
        {
            return;
        }

        // Call Audio Service to start playing track.
        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        // Builds the long-press menu for a valid row: each entry's item id is the row position and
        // its group picks the action in onContextItemSelected.
        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(itemPosition))
            {
                AudioItem ae = this.playlist.getItem(itemPosition);
                if (ae != null)
                {
                    menu.setHeaderTitle(ae.title);
                    menu.add(GROUP_TRACK_INFO_ID, itemPosition, Menu
                            .NONE, R.string.audio_context_menu_track_info);
                    PlaylistAdapter.addTrackItems(menu, ae, itemPosition);
                }

                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices that report a phone radio.
                if (showRingtoneOption && this.hasPhoneService())
                {
                    menu.add(GROUP_RINGTONE_ID, itemPosition, Menu
                            .NONE, R.string.audio_context_menu_ringtone);
                }
                if (showNotificationOption)
                {
                    menu.add(GROUP_NOTIFICATION_ID, itemPosition, Menu
                            .NONE, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption)
                {
                    menu.add(GROUP_ALARM_ID, itemPosition, Menu
                            .NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption)
                {
                    menu.add(GROUP_SHARE_ID, itemPosition, Menu
                            .NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }


    // *********************************************
    // Support methods
    // *********************************************

    private void applyToolbarColors(int swatchColor)
    {
        // -1 means no swatch: primary comes from the toolbar theme's primary text color when that
        // theme attribute resolves; otherwise the previous value stays.
        if (swatchColor == -1)
        {
            // Take the primary color from the toolbar theme
            int resId = ThemeUtils.getResourceId(this,
                    R.attr.toolbar_theme);
            if (resId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else
        {
            // Set primary color to the swatch color
            this.primaryColor = swatchColor;
        }

        // Set inactive color to primary color
        this.inactiveColor = this.primaryColor;

        // Derive the inactive color from the toolbar theme
        int resId2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // inactive starts as primary and is replaced by the theme-derived secondary color when the
        // toolbar theme resolves.
        if (resId2 != 0)
        {
            this.inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, resId2), this.primaryColor);
        }

        // From button colors
        ImageView imageView = (ImageView)findViewById(R.id.play);
        // Play, pause, prev, next and the title and time texts use primary; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon recolor them.
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(this.primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        // Repeat and Shuffle
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(this.inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        // If things were successful
        if (swatchColor != -1)
        {
            // Set the music controls background
            this.toolbarColor = swatchColor;

            // A swatch of -1 leaves the control background unchanged; the swatch text color is
            // passed on, and -1 there falls back to theme colors.
            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so the answer stays true.
        boolean answer = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            answer = Settings.System.canWrite(this);
        }
        return answer;
    }

    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean hasPhoneService()
    {
        // Counts as having a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
        // telephony service also counts as a phone.
        boolean answer = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager != null &&
                telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            answer = false;
        }

        return answer;
    }

    private void showRefreshAction()
    {
        // Expands the refresh action view when the item exists; otherwise progressActive defers it
        // to onCreateOptionsMenu.
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Menu not created yet - show it when it is
            pending = true;
        }
        progressActive = pending;
    }

    private void hideRefreshAction()
    {
        // Collapses the refresh action if present and drops any deferred request.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // The manager loads PLAYLIST_FILENAME with the given max age; results come back as the
        // LOADED or NOT_LOADED broadcasts handled by PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.obviZo.Audio272184.PlaylistManager.action.LOAD", null,
                this, Audio272184_PlaylistManager.class);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

    private void expandPlaylist()
    {
        // The manager's current playlist is reset to a list built here without tracks, with this
        // id, the saved modes and this owner, before the resource array ids are sent for
        // expansion.
        Intent expandIntent = new Intent("com.obviZo.Audio272184.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio272184_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = PLAYLIST_ID;
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerName = getClass().getName();

        // Reset the Playlist Manager's memory
        Audio272184_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Four parallel resource arrays, plus the file to save to and a flag to save after
        // expanding.
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272184_track_files);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272184_track_titles);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272184_track_descriptions);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272184_track_types);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Show update icon
        showRefreshAction();
    }

    private void savePlaylist()
    {
        // The list travels through the manager's static current playlist, not the intent, so it is
        // set just before the service is started.
        Intent saveIntent = new Intent("com.obviZo.Audio272184.PlaylistManager.action.SAVE", null,
                this, Audio272184_PlaylistManager.class);
        saveIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio272184_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands a freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a loaded list to the service. When the service holds a different object for the
        // same playlist, the new list's current index is moved to the service's track; a service
        // holding another playlist causes an early return with the service untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null)
            {
                Playlist.getLock();
                // If the service already holds this activity's playlist object, no index mapping
                // is needed.
                if (playerPlaylist != playlist)
                {
                    // Player only reloads if it is the same playlist
                    if (!playerPlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service list's current index is kept when its item matches the service's
                    // current item; otherwise the new list is searched for that item, then for its
                    // url. With no current item the index becomes -1.
                    int pos = playerPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(
                            playerPlaylist.getItem(pos),
                            audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1)
                            {
                                pos = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else
                        {
                            pos = -1;
                        }
                    }

                    // Positions that are not valid in the new list, such as -1, leave its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(pos))
                    {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }

                // Copies the service's playback state onto the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    private void updatePlayerUi()
    {
        // Looked up on every call, so the bar is referenced again after onStop released it.
        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Controls are live only when the service holds this playlist; otherwise everything
            // resets to the no-track state.
            boolean canShowSeekbar = audioService != null &&
                    isCurrentPlaylistPlaying();
            seekBar.setEnabled(canShowSeekbar);
            if (canShowSeekbar)
            {
                if (audioService.isPrepared())
                {
                    // The duration becomes the bar's maximum, so progress values are positions in
                    // the same units the service reports and TimeFormatter formats.
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when none is set or it shows the
                    // no-track text, so a message set by an ERROR broadcast stays.
                    if (trackTitleView == null || trackTitle == null ||
                            trackTitle.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    // -1 means no position yet, shown as 0:00; the duration uses the same rule.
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
                    setTotalTimeText(duration != -1 ?
                            TimeFormatter.format(duration) : "0:00");
                    // Starts the periodic updates only while actually playing.
                    if (audioService.isPlaying())
                    {
                        // Repeat only if playing - run again in 1 second
                        seekBar.postDelayed(progressUpdater,
                                PERIODIC_SEEKBAR_UPDATE_DELAY_MILLISECS);
                    }

                }
                else
                {
                    // No track - jump back to start
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; a user drag seeks the service only
                // when it plays this playlist, and always updates the time label.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress,
                                                      boolean fromUser)
                        {
                            if (fromUser && audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(
                                        TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                // Set visibility of media buttons
                updatePlayPauseButtons(audioService.isPlaying());
            }

            // No track loaded
            else
            {
                // The reset path also redraws the list so rows drop any playing state.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private SharedPreferences getAppPrefs()
    {
        // Preferences file holding the repeat and shuffle modes, separate from the activity's own
        // preferences used for the scroll row.
        SharedPreferences answer = getSharedPreferences(
                "com.obviZo.AudioActivity",
                MODE_PRIVATE);
        return answer;
    }

    private void restoreScrollPosition()
    {
        // Scrolls back to the row stored by saveScrollPosition, 0 when none was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restore saved list position
            int firstVisibleListItem = prefs.getInt("listIndex", 0);

            // Now scroll to saved playlist item
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // Save the list's scroll
            int firstVisibleListItem = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible is stored as row 0.
            if (firstVisibleListItem == RecyclerView.NO_POSITION)
            {
                firstVisibleListItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleListItem);

                    // With a playlist, its playback state name and current index are stored next
                    // to the scroll row.
                    if (this.playlist != null)
                    {
                        // Save the player state and current track
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }

                    // Synchronous save - can be kind of slow
                    editor.commit();
                }
            }
        }
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds the same playlist, whether or not it is actually playing.
        boolean answer = audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return answer;
    }

    private void stopTitleBlink()
    {
        // Does nothing until the time view has been looked up.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when playing and the service holds this playlist; while another
        // playlist plays, play stays visible here.
        boolean playPlaying = isPlaying &&
                this.isCurrentPlaylistPlaying();

        if (this.playButton == null)
        {
            this.playButton =
                    (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            // Show/hide for current setting
            this.playButton.setVisibility(playPlaying ? View.GONE : View
                    .VISIBLE);
        }

        if (this.pauseButton == null)
        {
            this.pauseButton =
                    (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null)
        {
            // Show/hide for current setting
            this.pauseButton.setVisibility(playPlaying ? View.VISIBLE : View
                            .GONE);
        }
    }

    // *********************************************
    // Helpers for RecyclerView Adapter
    // *********************************************

    private void refreshList()
    {
        // Creates the adapter on first use with this activity as click listener and context menu
        // creator; later calls only swap its playlist.
        if (this.recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio272184));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the last saved position
            restoreScrollPosition();

            // A pending auto-play starts only if the service is stopped, or paused on a different
            // playlist; a paused or playing session of this list is left alone, yet the request is
            // consumed either way.
            if (playlist != null && audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean isSrcList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSrcList))
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoStartPending = false;
                }

                else if (autoStartPending)
                {
                    // No track selected - start with first
                    boolean isSrcList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSrcList))
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }
    }

    // *********************************************
    // Helpers for Dialog tracking metadata
    // *********************************************

    private boolean isNewBadHtml(String html)
    {
        // False for a null url or one equal to lastBadHtml.
        return html != null && !html.equals(lastBadHtml);
    }


    // Save the track info and display it
    // Must be done on UI thread
    void showTrackInfo(final AudioItem ae, final TrackInfo2 info)
    {
        // Indicate that task has finished
        this.trackInfoTask = null;
        // Fetch state is cleared on the caller's thread; the dialog work is posted to the
        // handler's thread.
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Regardless of outcome, stop progress
                    removeDialog(DIALOG_PROGRESS);

                    // The empty result is TrackInfo2.empty(), compared by reference, and gets the
                    // same treatment as null.
                    if (info != null && info != TrackInfo2.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // Append description if not empty
                        String description = info.getSongTitle();
                        // A non-empty song title is placed under the item title after two line
                        // separators.
                        if (description.length() > 0)
                        {
                            trackInfoTitle = ae.title + eol + eol + description;
                        }
                        else
                        {
                            trackInfoTitle = ae.title;
                        }

                        // Stream status text is online or offline from streamStatus, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                (info.streamStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                eol +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(info.currentListeners),
                                        Integer.valueOf(info.uniqueListeners)) +
                                eol +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(info.peakListeners)) +
                                eol +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(info.maxListeners)) +
                                eol +
                                getString(R.string.metadata_bitrate,
                                        Integer.valueOf(info.bitrate));
                    }

                    // Save basic information from audio item
                    else
                    {
                        trackInfoTitle = ae.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked, which hides their sections; the
                    // description comes from the item, and the scroll returns to the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ae.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(ae.url);
                }
            });
        }
    }

    private void showToast(String text)
    {
        // Empty or null text shows nothing.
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            // SHUFFLE keeps the current drawable and tints it primary; SEQUENTIAL and any other
            // mode reset the drawable and tint it inactive.
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode,
                                String toastText)
    {
        // The activity list takes the mode and is shuffled when SHUFFLE is chosen.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl = null;
        if (audioService != null)
        {
            pl = audioService.getPlaylist();
        }

        // The service list takes the mode too, and is shuffled only when hasSameOrder reports that
        // its order differs from the activity list's.
        if (pl != null)
        {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist unless it has the same tracks
                boolean needToShuffle = true;
                if (playlist != null)
                {
                    needToShuffle = !pl.hasSameOrder(playlist);
                }

                if (needToShuffle)
                {
                    pl.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the new state
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under PLAYLIST_MODE for loadShuffleMode; commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Null only when preferences are unavailable; a stored name that is not a RepeatMode
        // constant makes valueOf throw.
        Playlist.RepeatMode answer = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            answer = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }

        return answer;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same rules as loadRepeatMode, with SEQUENTIAL as the default.
        Playlist.ShuffleMode answer = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            answer = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return answer;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Order: saved preference, then the playlist, then the service, then OFF.
        Playlist.RepeatMode answer = loadRepeatMode();
        if (answer == null)
        {
            if (this.playlist != null)
            {
                answer = this.playlist.repeatMode;
            }
            else if (audioService != null)
            {
                answer = audioService.getRepeatMode();
            }
            else
            {
                answer = Playlist.RepeatMode.OFF;
            }
        }

        return answer;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same fallback order as getRepeatMode, ending at SEQUENTIAL.
        Playlist.ShuffleMode answer = loadShuffleMode();
        if (answer == null)
        {
            if (this.playlist != null)
            {
                answer = this.playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                answer = audioService.getShuffleMode();
            }
            else
            {
                answer = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return answer;
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            // ONE_TRACK uses the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat
            // drawable and end up differing by tint, inactive versus primary.
            switch (mode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode,
                               String toastText)
    {
        // The service, the playlist and preferences all receive the mode.
        if (this.audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (this.playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the new state
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under REPEAT_MODE for loadRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private String getListeningToText(AudioItem item)
    {
        // Builds title (artist, album, year) with missing parts skipped, adds the url for remote
        // items and wraps the result in the listening_to string; a title of Song with an artist of
        // A and a year of 1999 gives Song (A, 1999).
        String name = "";
        if (item != null)
        {
            String text = item.title;
            // Without a title the url is kept in name while text stays empty, so the block below
            // is skipped and the url alone is used.
            if (text == null || text.length() <= 0)
            {
                if (item.url != null && item.url.length() > 0)
                {
                    name = item.url;
                }
                else
                {
                    name = "";

                    // Nothing we can do
                    text = "";
                }
            }

            if (text != null && text.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                // Without artist, album or year the plain title is used.
                if (hasArtist || hasAlbum || hasYear)
                {
                    name = text + " (";

                    // Format artist and album
                    if (hasArtist)
                    {
                        name += itemArtist;

                        // Add both
                        if (hasAlbum)
                        {
                            name += ", " + itemAlbum;
                        }

                        if (hasYear)
                        {
                            name += ", " + itemYear;
                        }
                    }

                    // Just album
                    else if (hasAlbum)
                    {
                        name += itemAlbum;
                        if (hasYear)
                        {
                            name += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        // Just year
                        name += itemYear;
                    }

                    name = name + ")";
                }
                else
                {
                    name = text;
                }

                // Add the URL
                if (item.isRemote())
                {
                    // A space separates the url only when text precedes it.
                    if (name.length() > 0)
                    {
                        name = name + " ";
                    }
                    name = name + item.url;
                }
            }
        }

        // An empty name returns an empty string, which callers treat as the cue to fall back to
        // the app name.
        return name.length() == 0 ? "" : getString(R.string.listening_to, name);
    }

    /**
     * Second step of setting a sound: checks storage write permission; if granted, calls
     * setAsSound at once, otherwise asks with the request type as request code, after an
     * explanation dialog when the system advises one.
     */
    private void requestSoundPermissionAndSet(int requestType, int index)
    {
        // Save the request so we can complete it after the permission is granted
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        // Check permission and take appropriate action (M)
        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously*
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the saved request type because this answer arrives
                                    // after the method has returned.
                                    ActivityCompat.requestPermissions(
                                            Audio272184.this,
                                            new String[]{
                                                    Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                            pendingRequestType);
                                    break;

                                // Any button other than OK drops the pending request.
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new  DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }

            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }

        // Permission has already been granted
        else
        {
            // Maps the request type to a RingtoneManager sound type; an unknown type does nothing,
            // but the pending request is still cleared.
            switch (requestType)
            {
                case REQUEST_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getSoundTypeName(int sndType)
    {
        // Only the three RingtoneManager types are valid; anything else throws
        // IllegalArgumentException.
        int resId;
        switch (sndType)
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

            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(sndType));
        }

        return getString(resId);
    }

    /**
     * Checks before handing the item to SetRingtoneService: external storage mounted, a valid
     * position, a non-live item, and a phone radio for ringtones. The service receives the item,
     * the playlist folder and the sound type.
     */
    private void setAsSound(int itemPosition, int sndType)
    {
        // Make sure we have storage access
        if (!isStorageMounted())
        {
            Toast.makeText(Audio272184.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(sndType)),
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            if (this.playlist != null)
            {
                AudioItem current = null;
                if (this.playlist.isValidIndex(itemPosition))
                {
                    current = this.playlist.getItem(itemPosition);
                }

                if (current != null)
                {
                    // Do not set ring for live URL
                    if (current.streamType.isLive())
                    {
                        Toast.makeText(Audio272184.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(sndType)),
                                Toast.LENGTH_LONG).show();
                    }

                    // No ringtone set for Wi-Fi only devices
                    else if (!hasPhoneService() && sndType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio272184.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio272184.this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.obviZo.SetRingtoneService.AUDIO_ITEM",
                                current);
                        intent.putExtra(
                                "com.obviZo.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra(
                                "com.obviZo.SetRingtoneService.RINGTONE_TYPE",
                                sndType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio272184.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio272184.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    private static boolean isStorageMounted()
    {
        // Mounted means external storage is readable and writable.
        boolean answer =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        return answer;
    }

    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button id; back or an
        // outside touch goes to cancelListener.
        AlertDialog.Builder alertBox =
                new AlertDialog.Builder(this);
        alertBox.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = alertBox.create();
        dialog.show();
    }

    /**
     * First step when the app can't write system settings: after the user confirms, opens the
     * system screen with startActivityForResult; onActivityResult resumes the request if access
     * was granted.
     */
    private void requestWriteSettingsPermission(int reqType, int pos)
    {
        // Save the request so we can complete it after the permission is granted
        pendingRequestType = reqType;
        pendingTrackIndex = pos;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package URI opens this app's own entry on the settings screen.
                                intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent data)
    {
        // A granted write-settings result continues to the storage permission step with the saved
        // request; a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 &&
                        pendingTrackIndex != -1)
                {
                    requestSoundPermissionAndSet(pendingRequestType,
                            pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every result also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // The request code is the sound type request; on a grant the saved row is set as that
        // sound. Pending state is cleared after any result, including codes passed to the base
        // class.
        switch (requestCode)
        {
            case REQUEST_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset this
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void playTrack(int position)
    {
        if (this.playlist != null)
        {
            // The local current index is set before the item is fetched.
            this.playlist.setCurrentIndex(position);
        }
        AudioItem ae = null;
        // If the adapter gives no item for the position, nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            ae = (AudioItem)adapter.getItem(position);
        }
        if (ae == null)
        {
            return;
        }


        // Play on service
        if (audioService != null)
        {
            // Set playlist and allow track selection
            audioService.setPlaylist(playlist);
            // Service track selection is reset; the row travels as the TRACK_INDEX extra.
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            // Only the track index is attached; the player type extra is not set on this intent.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", position);

            startService(intent);

            // Look the title view up again on the next update
            trackTitleView = null;

            // If not bound yet, bind to the service
            if (!serviceBound)
            {
                bindRequested = true;
                // Binding reuses the play intent; the result arrives in playerConnection as in
                // onStart.
                bindService(intent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }

            // Otherwise there is a known track for which we can request state
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Runs in the background after the cache service connects, matching each track's cache record
     * against network policy and playback; returns true when anything changed so onPostExecute
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute; the task reads this activity's fields from
         * its background thread.
         */
        Audio272184 activity;

        @Override
        protected final Boolean doInBackground(Void... dummy)
        {
            // Compare items in the playlist with the cached items
            boolean answer = false;
            Playlist list = activity.playlist;

            if (list != null && activity.cacheService != null)
            {
                // Network policy: whether cached files may be kept, and whether queued downloads
                // may start.
                boolean requireKeepCached = NetworkState.isCacheAllowed();
                boolean requireAutoDownload = NetworkState.isDownloadAllowed();

                if (this.activity.audioService != null)
                {
                    boolean isPlaying = list.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, an empty item is compared instead, so no track
                    // of this list counts as current.
                    AudioItem current = isPlaying ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int trackCount = list.size();

                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrent = item.isSame(current);
                            // Only records the cache service reports as downloaded are adjusted.
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);

                                // Whether we should keep the cache anyway
                                if (ci.pinned)
                                {
                                    // A pinned record is unpinned unless keeping is allowed and
                                    // its file still exists at the service's path.
                                    if (!(requireKeepCached && activity.cacheService != null &&
                                              ci.fileName != null && ci.fileName.length() > 0 &&
                                              (new File(activity.cacheService
                                                        .getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        answer = true;
                                    }
                                }

                                // Adjust files that we've downloaded but
                                // that we shouldn't keep
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded, unpinned record is reset to NONE when it can't
                                    // be kept, or pinned when it can.
                                    if (!(requireKeepCached && activity.cacheService != null &&
                                              ci.fileName != null && ci.fileName.length() > 0 &&
                                              (new File(activity.cacheService
                                                        .getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    answer = true;
                                }

                                // Start queued downloads
                                CacheItem.CacheState state = ci.state;
                                // Queued remote, non-live tracks start downloading when downloads
                                // are allowed.
                                if (requireAutoDownload &&
                                        state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isRemote() && !item.streamType.isLive())
                                    {
                                        activity.cacheService.downloadIfAbsent(item.url);
                                    }
                                }

                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked playing or streaming is set to STOPPED
                                    // unless it is the service's current track of this playlist.
                                    if (!isPlaying || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        answer = true;
                                    }
                                }
                            }

                            // The service's current track is marked streaming, playing or paused
                            // on each pass, whether or not it is downloaded.
                            if (isPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    CacheItem.CacheState state = activity.audioService
                                            .isStreaming() ? CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setStatus(
                                            url,
                                            state);
                                    answer = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    answer = true;
                                }
                            }
                        }
                    }
                }

                // AudioService does not exist
                else
                {
                    // Without the player service only the keep and unpin rules run; no playback
                    // states change.
                    int trackCount = list.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i)
                    {
                        AudioItem item = list.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem ci = activity.cacheService.getItem(url);

                                if (ci.pinned)
                                {
                                    if (!(requireKeepCached && activity.cacheService != null &&
                                              ci.fileName != null && ci.fileName.length() > 0 &&
                                              (new File(activity.cacheService
                                                        .getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.cacheService.setFlag(url, false);
                                        answer = true;
                                    }
                                }

                                // Adjust files that we've downloaded but
                                // that we shouldn't keep
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (!(requireKeepCached && activity.cacheService != null &&
                                              ci.fileName != null && ci.fileName.length() > 0 &&
                                              (new File(activity.cacheService
                                                        .getFilePath(ci.fileName)).exists())))
                                    {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    else
                                    {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    answer = true;
                                }
                            }
                        }
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.cacheService;
            }

            return answer;
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // Update any listed updatable items
            if (!isCancelled() && changed)
            {
                // Redraws only when the task wasn't cancelled and something changed.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

}
