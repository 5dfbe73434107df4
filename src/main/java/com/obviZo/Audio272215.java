/*
 * Shows one audio playlist in a RecyclerView with a transport bar, and drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio272215_PlaylistManager, which
 * answers with local broadcasts that PlaylistManagerReceiver turns into a new playlist field, a
 * service handoff and a refreshed list. onStart binds both services and registers the receivers;
 * onStop saves an expandable playlist, cancels CacheSyncTask, unbinds and unregisters. Shuffle and
 * repeat modes live in shared preferences, ringtone requests pass write-settings and storage
 * permission steps before reaching SetRingtoneService, and track details come from asynchronous
 * metadata tasks shown in managed dialogs.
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

public class Audio272215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Context menu group ids. Each long-press entry is added with one of these as its group and
	 * the track index as its item id, so onContextItemSelected reads the action from getGroupId
	 * and the track from getItemId. onContextItemSelected also handles ids 11 to 19, which
	 * onCreateItemContextMenu does not add itself.
	 */
	private static final int CONTEXT_MENU_SET_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_PRECACHE = 12;
	private static final int CONTEXT_MENU_CLEAR_CACHE = 13;
	private static final int CONTEXT_MENU_PLAY_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY_DOWNLOAD = 15;
	private static final int CONTEXT_MENU_PAUSE_STREAM = 16;
	private static final int CONTEXT_MENU_STOP_STREAM = 17;
	private static final int CONTEXT_MENU_RESTART_TRACK = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD = 19;
	/**
	 * Permission request codes. setTrackWithPermission passes its CONTEXT_MENU_SET_* value
	 * straight to requestPermissions as the request code, and onRequestPermissionsResult matches
	 * the reply against these constants, so both sets must keep equal values: ringtone 1,
	 * notification 2, alarm 3.
	 */
	private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult watches for it to resume the pending ringtone request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_INTENT = 50;
	/**
	 * Managed dialog ids. DIALOG_GETTING_TRACK_INFO shows an indeterminate progress dialog while
	 * metadata loads; showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the results.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Playlist file name sent to the manager with load, expand and save requests, and used for the
	 * reload PendingIntent built by the download action.
	 */
	private static final String PLAYLIST_FILE = "Audio272215_playlist.json";
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), sent as the MAX_AGE_MILLISECS
	 * extra of a load request. onCreate sends 0 instead while a track info dialog is being
	 * restored.
	 */
	private static final long FORCE_LOAD_PLAYLIST_MILLISECS = 86400000L;

	private static boolean enabledByDefault = true;
	/**
	 * Static, so one helper serves every instance of the activity; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();

	/**
	 * Starts at -1 so onCreate assigns it only once per instance; the share actions later pass it
	 * to AppUtils.getAppName when no track text is available.
	 */
	int appId = -1;
	private int toolbarColor;
	/**
	 * Root view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills its
	 * children and onSaveInstanceState reads the scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the track info dialog state. onSaveInstanceState writes them to
	 * the bundle and onCreate reads them back, so a dialog open during recreation reappears with
	 * the same text and scroll position.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask infoTask;
	/**
	 * Url compared by differsFromLastBad: a live stream whose url equals it skips MetadataTask2
	 * and shows empty info instead. It is saved and restored with the instance state under the
	 * LastBad7Html key.
	 */
	volatile String lastBadPage;
	/**
	 * True when the resource track list needs expansion by the playlist manager. It picks the load
	 * path in onCreate, triggers a re-sync in onRestart and a save in onStop, and survives
	 * recreation in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or playlist refresh plays track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set while the activity retains state across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, present only when refreshNeeded is true. If a refresh starts before the
	 * menu exists, progressWhenReady records it and onCreateOptionsMenu starts the progress once
	 * the item is found.
	 */
	private MenuItem refreshItem;
	private boolean progressWhenReady;
	private boolean refreshNeeded;
	/**
	 * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
	 * decide whether the title may be replaced or blanked, and it is saved so onCreate can restore
	 * the title.
	 */
	private String statusText;
	/**
	 * The activity's playlist. It can be replaced by the service's instance in onServiceConnected
	 * and by the manager's current playlist in PlaylistManagerReceiver, so other code must not
	 * keep an old reference to it.
	 */
	private Playlist playlist;
	private AdViewHolder cacheHandle;
	/**
	 * Ringtone request held across the permission dialogs: the CONTEXT_MENU_SET_* type and the
	 * track index. -1 in either means no request is waiting.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheTask;
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * applyThemeColors replaces these at the end of onCreate and again when a toolbar swatch
	 * arrives; the shuffle and repeat indicators use inactiveColor for off states and activeColor
	 * for on states.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private AudioService audioService;
	/**
	 * bindRequested becomes true when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still pending at stop is released as
	 * well, and both are reset together.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Toggled by the blink runnable; each tick shows the current-time view if it was true and
	 * hides it if false, then flips it.
	 */
	private boolean titleBlinkOn = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 for none. Whichever of
	 * onServiceConnected and refreshPlaylistView sees it first with both a playlist and a service
	 * present consumes it and sets it back to -1, so the track is requested only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Binding to AudioService. On connect it stores the service, refreshes the controls, blinks
	 * the time if the service is paused on this playlist, reconciles the two playlists and then
	 * performs any pending auto-play.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Audio272215.this.audioService = (AudioService) ((ServiceBinder) service).service.get();
			Audio272215.this.serviceBound = true;
			Audio272215.this.updatePlayerControls();
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that isSamePlaylist matches,
				// the activity adopts the service's object so both share one current index, and
				// the adapter is pointed at it. A non-empty but different service playlist is left
				// alone. An empty or missing one is replaced by ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service already holds this playlist: adopt its instance
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				// autoPlayTrack wins over startPlaybackPending; both flags are cleared here so a
				// later refreshPlaylistView call does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only serviceBound is cleared; bindRequested stays true, so onStart does not bind a
			// second time and onStop still calls unbindService.
			Audio272215.this.serviceBound = false;
		}
	};
	/**
	 * Binding to AudioCacheService. On connect it sets the cache file, calls mergeAndDelete with
	 * this activity's cache file name, and starts a fresh CacheSyncTask so list rows reflect the
	 * cache records. onStop cancels that task.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			Audio272215.this.cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			Audio272215.this.cacheBound = true;
			Audio272215.this.cacheService.setCurrentFile("audio_cache.dat");
			Audio272215.this.cacheService.mergeAndDelete("Audio272215_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio272215.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			Audio272215.this.cacheBound = false;
			Audio272215.this.cacheHandle = null;
		}
	};

	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		}
		playTrack(i);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Blink runnable run by BlinkTimer while playback is paused: startBlinking starts it, and
	 * stopBlinking and onDestroy stop it. It does nothing until currentTimeView has been looked
	 * up.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio272215.this.currentTimeView != null) {
				Audio272215.this.currentTimeView.setVisibility(Audio272215.this.titleBlinkOn ? TextView.VISIBLE : TextView.INVISIBLE);
				Audio272215.this.titleBlinkOn = !Audio272215.this.titleBlinkOn;
			}
		}
	});
	/**
	 * Self-rescheduling progress tick. Each run copies the service position to the seek bar and
	 * time text, and posts itself on the seek bar again 1000 ms later only while the service
	 * reports playing, so the loop ends on pause or stop and is restarted by updatePlayerControls.
	 * A position of -1 shows the text 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (Audio272215.this.audioService == null) {
				return;
			}
			if (Audio272215.this.seekBar != null) {
				int position = Audio272215.this.audioService.getCurrentPosition();
				String posString = "0:00";
				if (position != -1) {
					Audio272215.this.seekBar.setProgress(position);
					posString = TimeFormatter.format(position);
				} else {
					Audio272215.this.seekBar.setProgress(position);
				}
				Audio272215.this.setCurrentTime(posString);
				if (Audio272215.this.audioService.isPlaying()) {
					Audio272215.this.seekBar.postDelayed(Audio272215.this.progressUpdater, 1000L);
				}
			}
		}
	};

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(index);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(CONTEXT_MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			PlaylistAdapter.addTrackItems(menu, selectedItem, index);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneMenuEnabled && hasTelephony()) {
			menu.add(CONTEXT_MENU_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(CONTEXT_MENU_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(CONTEXT_MENU_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.obviZo.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Handles playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist with the user's modes, NOT_LOADED asks for an expansion instead, SAVED is ignored,
	 * and an ERROR carrying ERROR_EXPANDING ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean serviceTakesPlaylist = true;
			if("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service takes the new playlist only when it exists and holds either no
				// playlist or the same one; a service holding another playlist keeps it. This is
				// decided before the playlist field is replaced, so the comparison is against the
				// old list.
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceTakesPlaylist = false;
				}
				// Modes are read before the playlist field changes and then copied onto the new
				// list, so loading does not undo the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio272215_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current track over into the new
					// list and hands it over; the setPlaylist that follows repeats the handoff and
					// resets trackIndex when serviceTakesPlaylist allows it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// Only the LOADED path saves here; the EXPANDED path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist sends.
					savePlaylist();
					if(serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlayerControls();
					if(audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
				return;
			}
			if("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so the track list is rebuilt from the
				// resource arrays.
				expandPlaylist();
				return;
			}
			if("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					serviceTakesPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio272215_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if(serviceTakesPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh progress ends
				// after any EXPANDED broadcast.
				stopRefreshProgress();
				return;
			}
			if("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}
			if("com.obviZo.Audio272215.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra must name a PlaylistStatus constant, as Enum.valueOf throws
				// otherwise; only ERROR_EXPANDING has an effect, and a missing extra is ignored.
				String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
				if(status != null)
				{
					switch(PlaylistStatus.valueOf(status))
					{
					default:
						return;

					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles AudioCacheService records with the playlist's tracks and
	 * reports whether any record changed; onPostExecute then redraws the list. With the audio
	 * service present it also mirrors the current track's playback state into its record, while
	 * without it only the pinned flag and DOWNLOADED state are reconciled. Each loop checks
	 * isCancelled, so onStop can stop it mid-list.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the creator before execute; the task reads the playlist and both services through
		 * this reference.
		 */
		Audio272215 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist list = activity.playlist;
			if(list != null && activity.cacheService != null)
			{
				// Network policy is read once per pass and applied to every track in it.
				boolean cacheAvailable = NetworkState.isCacheAllowed();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(activity.audioService != null)
				{
					boolean currentPlaylist = list.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead of a real item, and the currentPlaylist tests below keep tracks of
					// this list from being treated as current.
					AudioItem currentItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int totalTracks = list.size();
					for(int i = 0; i < totalTracks && !isCancelled(); i++)
					{
						AudioItem track = list.getItem(i);
						if(track == null)
						{
							continue;
						}
						String uri = track.url;
						boolean isCurrentTrack = track.isSame(currentItem);
						if(activity.cacheService.isDownloaded(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A pinned record is unpinned when caching is not allowed or its file
							// is gone. An unpinned DOWNLOADED record is pinned when its file is
							// present and caching is allowed, or else reset to NONE. For example,
							// a downloaded track whose cache file was deleted ends as NONE and
							// marks the pass as changed.
							if(cacheItem.pinned)
							{
								if(!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
							} else
							if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.cacheService.setFlag(uri, true);
								} else
								{
									activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							// QUEUED remote, non-live tracks start downloading when downloads are
							// allowed. A PLAYING or STREAMING record for any track other than the
							// service's current one on this playlist is set to STOPPED.
							CacheItem.CacheState cacheState = cacheItem.state;
							if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
							{
								if(track.isRemote() && !track.streamType.isLive())
								{
									activity.cacheService.downloadIfAbsent(track.url);
								}
							} else
							if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylist || !isCurrentTrack))
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The service's current track on this playlist, downloaded or not, gets a
						// record state mirroring the service: STREAMING or PLAYING while playing,
						// PAUSED while paused. If the service is neither, the track is skipped
						// without counting as a change.
						if(currentPlaylist && isCurrentTrack)
						{
							AudioCacheService audiocacheservice;
							CacheItem.CacheState cachestate;
							if(activity.audioService.isPlaying())
							{
								if(activity.audioService.isStreaming())
								{
									audiocacheservice = activity.cacheService;
									cachestate = CacheItem.CacheState.STREAMING;
								} else
								{
									audiocacheservice = activity.cacheService;
									cachestate = CacheItem.CacheState.PLAYING;
								}
							} else
							{
								if(!activity.audioService.isPaused())
								{
									continue;
								}
								audiocacheservice = activity.cacheService;
								cachestate = CacheItem.CacheState.PAUSED;
							}
							audiocacheservice.setStatus(uri, cachestate);
							changed = true;
						}
					}
				} else
				{
					// No audio service: only tracks with a downloaded record are examined, using
					// the same pin and DOWNLOADED rules as above.
					int totalTracks = list.size();
					for(int i = 0; i < totalTracks && !isCancelled(); i++)
					{
						AudioItem track = list.getItem(i);
						if(track == null)
						{
							continue;
						}
						String uri = track.url;
						if(!activity.cacheService.isDownloaded(uri))
						{
							continue;
						}
						CacheItem cacheItem = activity.cacheService.getItem(uri);
						if(cacheItem.pinned)
						{
							if(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
							{
								continue;
							}
							activity.cacheService.setFlag(uri, false);
						} else
						{
							if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}
							if(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
							{
								activity.cacheService.setFlag(uri, true);
							} else
							{
								activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
						}
						// Reached only after a record was altered, since every unchanged case
						// continues first.
						changed = true;
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when the pass finished uncancelled, changed something, and the list
			// view still exists.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles AudioService broadcasts. Each one is dropped unless this activity's playlist is the
	 * one the service holds, so another playlist's playback does not change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isCurrentPlaylist())
			{
				return;
			}
			if("com.obviZo.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.obviZo.extra.STATE");
				intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				// STATE must be an AudioService.PlaybackState name. Enum.valueOf throws
				// NullPointerException for a missing extra and IllegalArgumentException for an
				// unknown name.
				switch(AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the pause button, stops blinking and resets progress to 0:00,
				// and takes the title from the service.
				case Preparing:
					if(audioService != null)
					{
						Audio272215.this.setTrackTitle(audioService.getNowPlayingText());
					}
					Audio272215.this.updatePlayPauseButtons(true);
					stopBlinking();
					if(seekBar != null)
					{
						seekBar.setProgress(0);
					}
					Audio272215.this.setCurrentTime("0:00");
					break;
				// Stopped resets progress and shows play. An existing title is blanked unless it
				// is the no_track text, which is kept.
				case Stopped:
					resetProgress();
					Audio272215.this.updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						Audio272215.this.setTrackTitle("");
					}
					break;
				case Playing:
					updatePlayerControls();
					Audio272215.this.updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the rows so their playback state stays in step. This
				// assumes onCreate has set recyclerView.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else
			if("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int i = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					Audio272215.this.setCurrentTime(TimeFormatter.format(i));
					return;
				}
			} else
			if("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text becomes no_track. Otherwise, while the service is
				// stopped and the title is not no_track, the title is blanked; for example a
				// stopped service sending a track name leaves an empty title.
				String nowPlayingText = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				if(nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				} else
				if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				Audio272215.this.setTrackTitle(nowPlayingText);
				return;
			} else
			if(!"com.obviZo.broadcast.TRACK_CHANGED".equals(action))
			{
				if("com.obviZo.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
					if(errorMessage != null)
					{
						Audio272215.this.setTrackTitle(errorMessage);
						return;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text. For example, title "Song", artist "A", year "1999" and no album give
	 * "Song (A, 1999)". If the item has a link, " " and the uri are appended. An empty title falls
	 * back to the uri alone. A non-empty result is wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}
				description = audioItem.shouldShareUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				description = audioItem.url;
			}
		}
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View view2) {
		if (view2 == null) {
			return;
		}
		int id = view2.getId();
		if (id == R.id.play) {
			// Play hands this playlist to the service before asking it to play the playlist's
			// current index (0 with no playlist), so pressing play on this screen plays this list.
			// Without a service nothing happens.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, previous and next go to the service. Otherwise
			// only the local cursor moves and the rows redraw, with no playback; with no playlist
			// an error toast is shown.
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
			if (isCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches to
			// SEQUENTIAL.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
			// mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					return;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		Intent audioIntent = null;
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int group = item.getGroupId();
		// Only records the item and shows the progress dialog; onPrepareDialog starts the metadata
		// fetch for trackInfoItem.
		if (group == CONTEXT_MENU_TRACK_INFO) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if (selectedItem != null) {
					trackInfoItem = selectedItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (group) {
			// The sound actions first need the write-settings grant;
			// requestWriteSettingsPermission asks for it and onActivityResult continues with
			// setTrackWithPermission, which then handles the storage permission.
			case CONTEXT_MENU_SET_RINGTONE:
				if (ringtoneMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, index);
					} else {
						setTrackWithPermission(CONTEXT_MENU_SET_RINGTONE, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_NOTIFICATION:
				if (notificationMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
					} else {
						setTrackWithPermission(CONTEXT_MENU_SET_NOTIFICATION, index);
					}
				}
				break;
			case CONTEXT_MENU_SET_ALARM:
				if (alarmMenuEnabled) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM, index);
					} else {
						setTrackWithPermission(CONTEXT_MENU_SET_ALARM, index);
					}
				}
				break;
			// The share text comes from describeItem; when that is empty the app name is used
			// instead, so the chooser always gets some text.
			case CONTEXT_MENU_SHARE:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String shareText = describeItem(selectedItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppName(this, appId));
							}
							audioIntent = new Intent("android.intent.action.SEND");
							audioIntent.setType("text/plain");
							audioIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (audioIntent != null) {
						startActivity(audioIntent);
					}
				}
				break;
			// Download queues a remote, non-live track for caching with a PLAY PendingIntent
			// attached. That intent names the track index, playlist id, manager prefix and title,
			// and carries a second PendingIntent that sends a load request for the playlist file.
			// Each PendingIntent gets its own code from RequestCodes.next(). If the cache service
			// is not bound, a DOWNLOAD intent starts it with the same url and autoplay extras.
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						int requestCode = RequestCodes.next();
						Playlist activePlaylist = playlist;
						String trackTitle = selectedItem.title;
						Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
						if (activePlaylist != null) {
							playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", activePlaylist.id);
						}
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272215_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.obviZo.extra.TITLE", trackTitle);
						}
						Intent handlerIntent = Audio272215_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), handlerIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null) {
							if (cacheService != null) {
								cacheService.download(selectedItem.url, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Pre-cache downloads the track without autoplay: directly through a bound service
			// with downloadIfAbsent, or by starting the service with a DOWNLOAD intent.
			case CONTEXT_MENU_PRECACHE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.streamType.isLive()) {
						if (cacheService == null) {
							audioIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							audioIntent.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
							audioIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
							startService(audioIntent);
						} else {
							cacheService.downloadIfAbsent(selectedItem.url);
						}
					}
				}
				break;
			// Needs a bound cache service; otherwise the choice does nothing.
			case CONTEXT_MENU_CLEAR_CACHE:
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.url);
					}
				}
				break;
			case CONTEXT_MENU_PLAY_STREAM:
			case CONTEXT_MENU_PLAY_DOWNLOAD:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the chosen row is the current index of the playlist the
			// service holds.
			case CONTEXT_MENU_PAUSE_STREAM:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			case CONTEXT_MENU_STOP_STREAM:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				break;
			// For the service's current track playback seeks to 0 and the stored cache progress is
			// reset; for any other track only the stored progress is reset, which needs a bound
			// cache service. Rows redraw only when something was reset.
			case CONTEXT_MENU_RESTART_TRACK:
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(index), 0);
						}
						positionReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUrl(index), 0);
						positionReset = true;
					}
					if (positionReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file through the bound service, or starts the service with a
			// DELETE intent when unbound.
			case CONTEXT_MENU_DELETE_DOWNLOAD:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(selectedItem.url);
						} else {
							audioIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							audioIntent.putExtra("com.obviZo.extra.FROM_URI", selectedItem.url);
							startService(audioIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Shows either play or pause, never both. active counts only when this playlist is the
	 * service's, so a service playing another list leaves play visible here. Buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean active) {
		boolean playing = active && isCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? ImageButton.GONE : ImageButton.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? ImageButton.VISIBLE : ImageButton.GONE);
		}
	}

	/**
	 * Lazy lookup: the view is found on first use and kept. If the layout lacks it, each call
	 * looks again and does nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Moves the local cursor first, so the row is selected even without a service. Playback is
	 * requested only if the adapter has an item at index and a service is set; the service then
	 * gets this playlist and a PLAY intent with the index. titleView is cleared so
	 * updatePlayerControls looks it up again and takes the title from the service. If serviceBound
	 * is false a bind is started and the controls refresh on connection instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlayerControls();
		}
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio272215_activity_title);
		// The controls layout is inflated into the stub; an inflated id of -1 keeps the id given
		// in the layout itself, and the stub is hidden if inflation returns nothing.
		ViewStub audioStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioStub != null) {
			audioStub.setLayoutResource(R.layout.music_controls);
			audioStub.setInflatedId(-1);
			if (audioStub.inflate() == null) {
				audioStub.setVisibility(View.GONE);
			}
		}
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
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appId == -1) {
			appId = AppUtils.getAccentColor(this);
		}
		boolean argShowTrackInfo = false;
		// A saved trackInfoItem means a metadata fetch was under way, which makes the load below
		// use a maximum age of 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				argShowTrackInfo = true;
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
				Audio272215.this.setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// AutoPlayTrack picks a track to play once the service and playlist are both ready; -1
			// means none.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// If the manager is idle, an expandable list is requested with a 24-hour maximum age, or 0
		// while track info is open, and arrives through PlaylistManagerReceiver; a fixed list is
		// built here at once with the same id that expandPlaylist uses. If the manager is busy no
		// new request is sent; a first creation only derives the flags, and progress shows while
		// an expansion runs.
		if (!Audio272215_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio272215_track_types, R.array.Audio272215_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !argShowTrackInfo ? FORCE_LOAD_PLAYLIST_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.id = "Audio272215/playlist_16";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio272215_track_files, R.array.Audio272215_track_titles, R.array.Audio272215_track_descriptions, R.array.Audio272215_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = Playlist.isExpandable(this, R.array.Audio272215_track_types, R.array.Audio272215_track_files);
				playlistExpandable = refreshNeeded;
			}
			if (Audio272215_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyThemeColors(-1);
	}

	/**
	 * True when the device has a phone radio, or when no TelephonyManager is available.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272215_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(final int i, final int bodyColor) {
		if (i != -1) {
			toolbarColor = i;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyColor);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (trackInfoItem != null) {
			savedState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedState.putString("LastBad7Html", lastBadPage);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				int scrollY = scrollview.getScrollY();
				trackInfoScrollY = scrollY;
				savedState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio272215_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(FORCE_LOAD_PLAYLIST_MILLISECS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
	 * With a playlist and service present it performs any pending auto-play, clearing
	 * startPlaybackPending only when that flag was handled here.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272215));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		// newPlaylist is true when the service already holds this playlist. Playback starts if the
		// service is stopped, or paused on a different list; a service paused on this same list
		// stays paused. autoPlayTrack is cleared even when no playback starts.
		if (autoPlayTrack >= 0) {
			boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (startPlaybackPending) {
			boolean newPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !newPlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		startPlaybackPending = false;
	}

	/**
	 * The reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent handoff = new Intent("com.obviZo.Audio272215.PlaylistManager.action.LOAD", null, this, Audio272215_PlaylistManager.class);
		handoff.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		handoff.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(handoff);
	}

	/**
	 * Seeds the manager with an empty playlist carrying this activity's id, modes and owner, then
	 * asks it to fill the list from the four resource arrays and save it to the playlist file.
	 * PLAYLIST_EXPANDED ends the progress started here, as does an ERROR with ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent expandHandoff = new Intent("com.obviZo.Audio272215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272215_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.id = "Audio272215/playlist_16";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.ownerName = getClass().getName();
		Audio272215_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272215_track_files);
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272215_track_titles);
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272215_track_descriptions);
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272215_track_types);
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandHandoff.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandHandoff);
		startRefreshProgress();
	}

	/**
	 * The manager's current playlist is set before the service starts, so the SAVE request writes
	 * this activity's playlist.
	 */
	private void savePlaylist() {
		Intent saveHandoff = new Intent("com.obviZo.Audio272215.PlaylistManager.action.SAVE", null, this, Audio272215_PlaylistManager.class);
		saveHandoff.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio272215_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveHandoff);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareInMenu) {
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
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleMenuResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMenuResId);
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatMenuResId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatMenuResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatMenuResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatMenuResId = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatMenuResId);
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// Only shows a toast; it does not scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.share: {
				// With a prepared service the text is listening_to around its now-playing text
				// plus the track url when shareable; for example now-playing Song with a shareable
				// url gives the formatted Song line, a space and the url. Without one the current
				// playlist item is described instead, and an empty result falls back to the app
				// name.
				String shareMsg = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareMsg = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.shouldShareUrl()) {
						if (shareMsg.length() > 0) {
							shareMsg = shareMsg + " ";
						}
						shareMsg = shareMsg + currentTrack.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareMsg = describeItem(playlist.getCurrentItem());
				}
				String shareText = shareMsg.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, appId)) : shareMsg;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(shareIntent);
				consumed = true;
				break;
			}
			// These two leave consumed false, so the item also reaches the superclass handler
			// after the mode changes.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			default:
				break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Each optional section, artist, album, year, station and description, shows its
				// heading, divider and text only when its value is non-empty, and hides all three
				// otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View stationName = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView stationText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (stationHeading != null) {
						stationHeading.setVisibility(View.VISIBLE);
					}
					if (stationName != null) {
						stationName.setVisibility(View.VISIBLE);
					}
					if (stationText != null) {
						stationText.setText(trackInfoShoutcast);
						stationText.setVisibility(View.VISIBLE);
					}
				} else {
					if (stationHeading != null) {
						stationHeading.setVisibility(View.GONE);
					}
					if (stationName != null) {
						stationName.setVisibility(View.GONE);
					}
					if (stationText != null) {
						stationText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionText = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.VISIBLE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setText(trackInfoDescription);
						descriptionLabel.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable so it runs after
						// this pass over the views; only the description branch does this.
						final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							scrollview.post(new Runnable() {
								@Override
								public void run() {
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
					if (descriptionLabel != null) {
						descriptionLabel.setVisibility(View.GONE);
					}
				}
			}
		} else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
			// Live streams fetch metadata with MetadataTask2 unless their url equals lastBadPage.
			// Assets are opened from the playlist folder and read by AssetInfoTask, and other
			// items go to MetadataTask. The running task is kept in infoTask so the dialog's
			// cancel and onDestroy can stop it.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					if (differsFromLastBad(item.url)) {
						trackInfoItem = item;
						MetadataTask2 asyncTask = new MetadataTask2(new TrackInfoLoadCallback(this, item));
						infoTask = asyncTask;
						asyncTask.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoMetadataListener listener = new TrackInfoMetadataListener(this, item);
				if (item.isAsset()) {
					AssetInfoTask asyncTask = new AssetInfoTask(listener);
					infoTask = asyncTask;
					try {
						String trackFileName = item.url;
						String folderName = playlist != null ? playlist.folder : null;
						// A non-empty folder is prefixed: folder music with url a.mp3 opens
						// music/a.mp3.
						if (folderName != null && !"".equals(folderName)) {
							trackFileName = folderName + "/" + trackFileName;
						}
						AssetFileDescriptor afd = getAssets().openFd(trackFileName);
						asyncTask.execute(new AssetFileDescriptor[] { afd });
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio272215TrackInfoFallback(this, item));
						}
					}
				} else {
					MetadataTask asyncTask = new MetadataTask(listener);
					infoTask = asyncTask;
					asyncTask.execute(new String[] { item.url });
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio272215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int dialogId) {
		Dialog dialog;
		switch (dialogId) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								// OK and cancel both clear showingTrackInfo, so the dialog is not
								// treated as open after recreation.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}})
						.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pd2 = new ProgressDialog(this);
				dialog = pd2;
				pd2.setMessage(getString(R.string.getting_track_info));
				pd2.setIndeterminate(true);
				// Cancelling stops the running fetch, forgets the item and removes the dialog so
				// the next request builds a fresh one; with no running task none of this happens.
				pd2.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		if (blinker != null) blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so it is true once the bind is
			// accepted, before the connection callback arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.obviZo.broadcast.ERROR");
			audioServiceFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.obviZo.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.obviZo.Audio272215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.obviZo.Audio272215.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		updatePlayerControls();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio272215_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void applyThemeColors(int swatchBodyColor) {
		// -1 means use the toolbar theme's primary text colour for active controls, leaving
		// activeColor unchanged when the theme attribute is missing. The inactive colour is
		// derived from the active one through the toolbar theme, or equals it when there is no
		// theme.
		if (swatchBodyColor == -1) {
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = swatchBodyColor;
		}
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView trackTimeView = (TextView) findViewById(R.id.time_current);
		if (trackTimeView != null) {
			trackTimeView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle icon in the inactive colour; SHUFFLE tints the
	 * current drawable active.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
	 * repeat icon active.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Applies the mode to the local playlist, reshuffling when it turns on, then to the service's
	 * playlist, which is reshuffled only when hasSameOrder reports a different order from ours or
	 * there is no local playlist. The mode is stored under PLAYLIST_MODE with a synchronous
	 * commit, and a toast shows only for a non-empty message, which the options menu never passes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the local playlist, updates the indicator and stores it
	 * under REPEAT_MODE, which getRepeatMode then prefers over both.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Refreshes the transport bar from the service, looking up the seek bar on each call. When
	 * this playlist is the service's, a prepared service sets the bar maximum to the duration, the
	 * title, both times and the 1000 ms progress loop; otherwise everything resets to the no_track
	 * idle state and the rows redraw.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int totalTime = audioService.getDuration();
					seekBar.setMax(totalTime);
					// The title is replaced only when the title view was dropped, no title was
					// set, or it shows no_track, so a message set by setTrackTitle is not
					// overwritten on every refresh.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String currentTime = "0:00";
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						currentTime = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTime);
					totalTime = audioService.getDuration();
					String totalTimeText = "0:00";
					// A duration of -1 shows 0:00.
					if (totalTime != -1) {
						totalTimeText = TimeFormatter.format(totalTime);
					}
					setTotalTime(totalTimeText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call. Only user drags seek, and only while this
				// playlist is still the service's; the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
						if (!fromUser) {
							return;
						}
						if (audioService == null) {
							return;
						}
						if (isCurrentPlaylist()) {
							audioService.seekTo(position);
						}
						setCurrentTime(TimeFormatter.format(position));
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Pause shows only while the service is playing.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so the text survives in the saved
		// state.
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private boolean canWriteSettings() {
		// API 23 and later need the user's write-settings grant; earlier versions always allow it.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Positive and negative buttons share one listener, which tells them apart by which: -1 is
	 * positive and -2 negative.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Records the request, then checks storage permission, where 0 means granted. If missing, a
	 * rationale dialog or a direct request follows, with requestType as the request code so
	 * onRequestPermissionsResult can pick the sound type. If granted, the sound is set now and the
	 * request cleared.
	 */
	private void setTrackWithPermission(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrackIndex = track;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -1:
								ActivityCompat.requestPermissions(Audio272215.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
								break;
							case -2:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(message, onClickListener, onCancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			}
		} else {
			switch (requestType) {
				case CONTEXT_MENU_SET_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_SET_NOTIFICATION:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_SET_ALARM:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Records the request and asks the user; OK opens the system write-settings screen for this
	 * package, and the answer returns to onActivityResult under WRITE_SETTINGS_PERMISSION_INTENT.
	 * Cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsPermission(int requestType, int track) {
		pendingRequestType = requestType;
		pendingTrackIndex = track;
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case -1:
						Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						settingsIntent.setData(Uri.parse("package:com.obviZo"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_PERMISSION_INTENT);
						break;
					case -2:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
	}

	@Override
	public void onRequestPermissionsResult(final int requestType, final String[] permissions, final int[] grantResults) {
		switch (requestType) {
			case PERMISSIONS_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestType, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_INTENT) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					setTrackWithPermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Label used in error toasts. Any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int ringtoneType) {
		int labelId;
		String type;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		type = getString(labelId);
		return type;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, item not live, and
	 * a phone radio for ringtones; each failure shows a toast. On success SetRingtoneService gets
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int track, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(track)) {
				item = playlist.getItem(track);
			}
			if (item != null) {
				if (item.streamType.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
					ringtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(ringtoneIntent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * "mounted" is the value of Environment.MEDIA_MOUNTED.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu is not yet built, progressWhenReady defers the progress to onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * One Toast is reused, so quick mode changes replace its text instead of queueing toasts.
	 */
	private void showToast(String message) {
		if (message == null) {
			return;
		}
		if (message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Needs currentTimeView to be known; the view is set visible again in case the blinker left it
	 * hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(TextView.VISIBLE);
		}
	}

	// Hands the freshly loaded playlist to the service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getLock();
				// Runs when the service holds a playlist that is not ours. If it is not
				// even the same list as newPlaylist, the method returns before setPlaylist and the
				// service is left untouched. Otherwise the service's current track is carried over
				// into newPlaylist.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Recovers the service's current track in the new list: the service index is
					// kept if its item matches the service's current item, else the new list is
					// searched by item and then by url. For example, if the service is on url u
					// and the new list holds u at position 3, the new list's current index becomes
					// 3.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state to the new playlist, also when the service
				// already holds this activity's own list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * True only with a bound cache service, a non-empty name, and a file existing at the service's
	 * path for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The stored preference wins; playlist, service and SEQUENTIAL are used only when
	 * getSavedShuffleMode returns null, which needs getPrefs to return null. getRepeatMode follows
	 * the same scheme.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw; a missing key reads as
	 * OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}

	/**
	 * Uses getPreferences, a file private to this activity and separate from the
	 * com.obviZo.AudioActivity preferences that hold the modes.
	 */
	private void restoreListPosition() {
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs == null) {
			return;
		}
		int index = appPrefs.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, plus the playlist's playback state name
	 * and current index.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) {
			index = 0;
		}
		SharedPreferences appPrefs = getPreferences(MODE_PRIVATE);
		if (appPrefs == null) {
			return;
		}
		SharedPreferences.Editor editor = appPrefs.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", index);
		if (playlist != null) {
			String playerStateText = playlist.playbackState.name();
			editor.putString("playerState", playerStateText);
			index = playlist.getCurrentIndex();
			editor.putInt("currentTrack", index);
		}
		editor.commit();
	}

	/**
	 * True when the service holds this activity's playlist as judged by isSamePlaylist; most UI
	 * updates check it first.
	 */
	private boolean isCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * A null url counts as not different, so such an item does not start a live metadata fetch.
	 */
	private boolean differsFromLastBad(String uri) {
		return uri != null && !uri.equals(lastBadPage);
	}

	/**
	 * Fills the trackInfo fields from the item and a TrackInfo2. Artist, album and year are always
	 * set empty here, and the description comes from the item.
	 */
	private void fillTrackInfo2(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		// This is an identity check against TrackInfo2.empty(). A song title is appended after
		// a blank line, so "Station" with "Song" gives "Station", an empty line, then "Song". A
		// non-zero status counts as online.
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the request state at once, then through the handler removes the progress dialog,
	 * fills the fields, resets the scroll to the top and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo2(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(item.url);
				}
			});
		}
	}

}
