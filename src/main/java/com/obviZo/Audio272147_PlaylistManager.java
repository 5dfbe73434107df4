package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests take effect at once from onStartCommand. Every status change is saved, so static
 * callers can read it through readStatus.
 */
public class Audio272147_PlaylistManager extends IntentService {
	/**
	 * Name of preference file for PlaylistManager service
	 */
	private static final String PREF_NAME = "com.obviZo.Audio272147.PlaylistManager";
	
	/**
	 * Intent extra key for file name of the playlist.
	 */
	private static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	
	/**
	 * Intent extra key for how long the playlist file is valid for, in milliseconds.
	 * Zero or less means no limit.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Intent extra key for Resource ID for the list of files for the expanded playlist, in
	 * <code>string-array</code> form. 
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra key for Resource ID for the list of titles for the expanded playlist,
	 * in <code>string-array</code> form. 
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra key for Resource ID for the list of descriptions for the expanded playlist,
	 * in <code>string-array</code> form. 
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent extra key for Resource ID for the list of track types for the expanded playlist,
	 * in <code>string-array</code> form. 
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent extra key indicating whether or not to save the expanded playlist to a local file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	
	private static final String STATUS = "STATUS";
	
	/**
	 * Static, so the playlist outlives one service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	
	// broadcasts
	
	/**
	 * Prefix of the broadcast intents sent by this service.
	 */
	public static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * assigns these fields on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio272147_PlaylistManager() {
		super(Audio272147_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Reads the status of the service, as last saved in the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper playlistService) {
		// A missing preference file or key yields UNKNOWN.
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = playlistService.getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String status = prefs.getString(STATUS, 
						PlaylistStatus.UNKNOWN.name());
				// A stored string that is not a PlaylistStatus name makes valueOf throw
				// IllegalArgumentException.
				statusRead = PlaylistStatus.valueOf(status);
			}
		}
		return statusRead;
	}

	/**
	 * Returns the action prefix used by events of this service.
	 */
	public static String getActionPrefix() {
		return "com.obviZo.Audio272147.PlaylistManager.";
	}
	
	/**
	 * @return true if an expand action has been called previously and the expansion is not
	 * complete yet.
	 */
	static boolean isExpanding(ContextWrapper playlistManagerService) {
		return readStatus(playlistManagerService) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if either load or expand action has been called previously and not complete yet.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper playlistManagerService) {
		PlaylistStatus status = readStatus(playlistManagerService);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @return true if either save or expand action has been called previously and not complete yet.
	 */
	static boolean isSavingOrExpanding(ContextWrapper playlistManagerService) {
		PlaylistStatus status = readStatus(playlistManagerService);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This method stores a playlist to a local file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Invalid input fails before SAVING is recorded, so the status goes straight to
		// ERROR_SAVING.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError puts the current status into the intent, so the status is always set
			// before it is called.
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel is handled here, on the main thread, because a queued intent would only reach
			// onHandleIntent after the running request finishes. The intent still goes to super
			// and later reaches onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing, while load and expand work is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isExpanding() || !playlistExpander.isFinished()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Without the max-age extra, 60*60*1000*24 = 86,400,000 ms (one day) applies. The
				// product fits in an int before it is widened to long.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day expiration is used by default.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 1000 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// A cancel that arrives during the read wins over the result, even when a playlist
				// was read.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
						|| playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					broadcastLoaded(filename, playlist);
				} else {
					// Reached for stale, missing or unreadable files, and the status in the
					// broadcast tells which.
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand only works on a playlist that was loaded or set earlier. The field is
				// read once, so a concurrent setCurrentPlaylist cannot swap it mid-build.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String expandedPlaylistId = playlistToExpand.id;
				// A missing resource extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then records ERROR_SAVING.
				final boolean saveAfterLoading = !"".equals(expandFilename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							/**
							 * Use a PlaylistBuilder to build a new Playlist from the Playlist
							 * to expand and the resource arrays.
							 */
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistExpander != null) {
								String[] urls = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descs = resources.getStringArray(descResId);
								String[] trackTypesStr = resources.getStringArray(typesResId);
								playlistExpander.baseUrl = playlistToExpand.baseUrl;
								playlistExpander.extraInfo = playlistToExpand.extraInfo;
								playlistExpander.baseName = playlistToExpand.baseName;
								playlistExpander.flags = playlistToExpand.flags;
								expandedPlaylist = playlistExpander.addTracks(urls, titles, descs, trackTypesStr).build();
							}
						}
					}
				}
				// Cancellation during addTracks or build is checked afterwards, and any playlist
				// built is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// process has been cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.notifyPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						// broadcastExpanded replaces currentPlaylist with the expanded playlist
						// before the save below.
						broadcastExpanded(expandedPlaylist);
					}
					if (saveAfterLoading) {
						savePlaylist(expandedPlaylist, expandFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, saveFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns null for stale, missing, unreadable, cancelled or failed reads. After a cancelled or
	 * failed read no status is set here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus actionEndedStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			long daysAgo;
			try {
				// Taken before the read so the time spent reading does not add to the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					daysAgo = now - playlistLoader.timestamp;
					// The age check applies only when maxAgeMillisecs > 0, and a future timestamp
					// (negative age) also counts as stale. With the one-day default, a file
					// written 36 hours ago is 129,600,000 ms old and is rejected.
					if (maxAgeMillisecs > 0 && (daysAgo < 0 || daysAgo > maxAgeMillisecs)) {
						actionEndedStatus = PlaylistStatus.STALE;
						setStatus(actionEndedStatus);
						return playlist;
					}
					playlist = playlistLoader.create(this);
					actionEndedStatus = PlaylistStatus.FRESH;
					setStatus(actionEndedStatus);
					AudioService.notifyPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				actionEndedStatus = PlaylistStatus.NOT_FOUND;
				setStatus(actionEndedStatus);
			} catch (IOException e) {
				e.printStackTrace();
				actionEndedStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(actionEndedStatus);
			}
		}
		return playlist;
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// No status is set before this call in the load path, so the name is whatever loadPlaylist
		// last recorded.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedPlaylistIntent = new Intent();
			loadedPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers that call getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
			loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedPlaylistIntent);
		}
	}

	private void broadcastExpanded(Playlist expandedplaylist) {
		if (expandedplaylist != null) {
			Intent expandedPlaylistIntent = new Intent();
			expandedPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedplaylist;
			expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedplaylist.id);
			broadcastManager.sendBroadcast(expandedPlaylistIntent);
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent savedintent = new Intent();
		savedintent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedintent.addCategory(Intent.CATEGORY_DEFAULT);
		savedintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedintent);
	}

	/**
	 * Sets the new status of the Playlist Manager service and persists it in the shared
	 * preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// Kept in a field for broadcasts and in preferences for readStatus.
		putStatus(STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes to disk before returning, which here happens on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Returns null if no playlist is loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets current <code>Playlist</code>.
	 * 
	 * @param playlist
	 *            Playlist to set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Creates load intent for playlist, without a maximum age for the playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio272147_PlaylistManager.ACTION_LOAD, null, context,
				Audio272147_PlaylistManager.class);
		// Pass the file name of the playlist in intent.
		intent.putExtra(Audio272147_PlaylistManager.EXTRA_FILENAME, filename);
		// Zero disables the age check in loadPlaylist. The value must be a long, because
		// getLongExtra falls back to the one-day default when the extra is stored as an int.
		intent.putExtra(Audio272147_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
