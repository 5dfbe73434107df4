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
 * An {@link IntentService} that loads, expands, and saves playlists. The
 * intent is delivered to the
 * {@link IntentService#onHandleIntent(android.content.Intent)
 * onHandleIntent()} method in a worker thread. Every time the service begins
 * working on a task, the service puts its status in the preferences file so
 * that an activity or another service can later check the status and take
 * action accordingly.
 * <p>
 * The manager accepts an Intent with requests to:
 * <ul>
 * <li>Load a playlist.</li>
 * <li>Expand a playlist.</li>
 * <li>Save a playlist.</li>
 * <li>Cancel the service.</li>
 * </ul>
 */
public class Audio271796_PlaylistManager extends IntentService {

	/**
	 * The object that loads a saved playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The object that expands a playlist.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * The status of the current attempt to parse a playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Has the current attempt to parse a playlist been cancelled?
	 */
	private volatile boolean cancelled;
	
	/**
	 * The broadcaster for sending the results of playlist processing back to the main activity.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Creates an instance of PlaylistManager.
	 * 
	 * @see IntentService
	 */
	public Audio271796_PlaylistManager() {
		// The name labels the worker thread; IntentService runs queued intents one at a time on
		// it.
		super("Audio271796_PlaylistManager");
	}

	/**
	 * Creates an Intent for loading a playlist.
	 * 
	 * @param context
	 *            The context for executing operations on the current state of the
	 *            system.
	 * @param filename
	 *            The filename of the playlist to load.
	 * @return the Intent for loading the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.obviZo.Audio271796.PlaylistManager.action.LOAD");
		intent.setClass(context, Audio271796_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
		// extra gets a one-day limit (86400000 ms) instead.
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a saved playlist.
	 * 
	 * @param filename
	 *            the filename of the playlist to load.
	 * @param maxAgeMillisecs
	 *            the maximum age in milliseconds to permit the saved playlist
	 *            to be. If the age exceeds this value, the status is set to
	 *            STALE and no playlist is returned.
	 * @return the loaded playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// The time is read before loading, so time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// When the loader reports cancelled or failed, this returns null without setting a
				// status, so the status stays LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Reject the playlist if it is too old.
					long age = now - loader.timestamp;
					// A negative age means the saved timestamp is later than now, and it is
					// treated as stale. Example: limit 86400000, saved 25 hours ago, age 90000000,
					// so STALE. A zero or negative limit accepts any age.
					if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					} else {
						playlist = loader.create(this);
						setStatus(PlaylistStatus.FRESH);
						// Update the playlist in the music player.
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status of playlist processing from the preferences file.
	 * 
	 * @param activity
	 *            the activity for accessing the preferences file.
	 * @return the current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = activity.getSharedPreferences("com.obviZo.Audio271796.PlaylistManager", Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS")) {
			// The stored value must be the name of a PlaylistStatus constant; valueOf throws for
			// any other string.
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Get the prefix of the actions that are sent to PlaylistManager.
	 * 
	 * @return the action prefix used for sending instructions to PlaylistManager.
	 */
	public static String getActionPrefix() {
		return "com.obviZo.Audio271796.PlaylistManager.";
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist
	 *            The Playlist to set as the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// The field is static, so it is shared by every instance and outlives a stopped service
		// while the process lives.
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist.
	 * 
	 * @param fileName
	 *            The filename to use for saving the playlist in the phone's
	 *            local file storage.
	 * @see Playlist
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING and an error broadcast.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the status of the playlist processor.
	 * 
	 * @param status
	 *            the status of the playlist processor.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in memory for broadcasts and in preferences so other components can
		// read it through readStatus.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcast a completed PLAYLIST_SAVED action back to the main activity.
	 * 
	 * @param filename The filename under which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Update the current playlist status in the preferences file.
	 * 
	 * @param name The name of the setting that will hold the playlist's status.
	 * @param status The new status to save.
	 */
	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio271796.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast a message that a playlist processing instruction has failed.
	 * 
	 * @param filename The filename of the playlist being loaded or saved.
	 * @param playlistId The playlist ID of the playlist being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio271796.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the current status field, so callers set the failure status before calling
		// this.
		intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
		if(filename != null) intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null) intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Has the playlist processor been asked to expand a playlist?
	 * 
	 * @param activity
	 *            The activity we'll use to read the current playlist status.
	 * @return Whether the playlist processor is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Has the PlaylistManager been asked to load or expand a playlist?
	 * 
	 * @param activity
	 *            The activity we'll use to read the current playlist status.
	 * @return Whether the PlaylistManager is loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Has the playlist processor been asked to save or expand a playlist?
	 * 
	 * @param activity
	 *            The activity we'll use to read the current playlist status.
	 * @return Whether the playlist processor is saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = readStatus(activity);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any onHandleIntent call, since every result is sent
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancel any loading or expanding that is still in progress.
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING, so a save in progress runs to the
		// end.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(builder != null && (builder.isExpanding() || !builder.isFinished())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Take the intent the user attached to this process, and based on the
	 * intent's action, load, expand, or save a playlist. A cancel action is
	 * handled in onStartCommand().
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 * 
	 * @param intent The intent that tells the service what to do.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			String action = intent.getAction();
			if("com.obviZo.Audio271796.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Any of the three cancellation signals turns the result into CANCELLED_LOADING,
				// whether or not a playlist was read.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
					if(playlist != null) {
						if(playlist != null) {
							Intent result = new Intent();
							result.setAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							result.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
							result.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(result);
						}
					} else {
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed.
						Intent result = new Intent();
						result.setAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						result.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
						result.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(result);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.obviZo.Audio271796.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static current playlist, so a playlist must already be
				// set; otherwise it ends with ERROR_EXPANDING and no playlist ID.
				Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				if(playlist != null) {
					playlistId = playlist.id;
					// All four resource IDs must be supplied; the default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expanded = null;
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources rsrc = getResources();
						if(rsrc != null) {
							builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if(builder != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descriptions = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);
								// The builder takes the playlist's details; its tracks come from the
								// resource arrays alone, so a repeated expansion adds none twice.
								builder.baseUrl = playlist.baseUrl;
								builder.extraInfo = playlist.extraInfo;
								builder.baseName = playlist.baseName;
								builder.flags = playlist.flags;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if(builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(expanded);
						if(expanded != null) {
							Intent result = new Intent();
							result.setAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current before the broadcast, so
							// receivers calling getCurrentPlaylist get it.
							setCurrentPlaylist(expanded);
							result.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcaster.sendBroadcast(result);
						}
						// Save the expanded playlist.
						if(save) savePlaylist(expanded, filename);
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if("com.obviZo.Audio271796.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
			} else if("com.obviZo.Audio271796.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled by the onStartCommand() method.
			}
		}
	}
	
	/**
	 * Whenever a request to cancel the service occurs, we mark the service as
	 * cancelled, stop any running loader or builder, and stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because this runs on the main thread at once, while
		// onHandleIntent would queue it behind the running task.
		if(intent != null && "com.obviZo.Audio271796.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(builder != null) builder.cancel();
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and its branch in onHandleIntent does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
