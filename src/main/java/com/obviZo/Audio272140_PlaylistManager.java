/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Each step records a status both in a field and in
 * SharedPreferences, so other components can poll it through the static queries. A successful load
 * or expand stores the playlist in the static sharedPlaylist, and later expand and save requests
 * read it from there, so a load or setSharedPlaylist must come first. A CANCEL intent is handled
 * in onStartCommand on the calling thread: it flags cancellation and marks the current loader and
 * builder cancelled while the worker may still be running.
 */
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
 * com.obviZo.Audio272140_PlaylistManager loads, expands and saves playlists in the background.
 * 
 */
public class Audio272140_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.obviZo.Audio272140.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.obviZo.Audio272140.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.obviZo.Audio272140.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.obviZo.Audio272140.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.obviZo.Audio272140.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String PREFS_PLAYLIST = "com.obviZo.Audio272140.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it and onDestroy on the main thread reads it;
	 * broadcasts send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a successful load or expand and by setSharedPlaylist; read by the expand and save
	 * actions.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Loader and builder of the current request, replaced for each request; volatile so that
	 * cancellation from onStartCommand or onDestroy reaches the object the worker is using.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent; load and expand check it to report CANCELLED_* instead of a
	 * result.
	 */
	private volatile boolean cancelled;
	
	public Audio272140_PlaylistManager() {
		super(Audio272140_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates an intent that loads the specified playlist file without a maximum age.
	 * 
	 * @param context an application context
	 * @param fileName the playlist filename
	 * @return the load intent
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD);
		loadIntent.setClass(context, com.obviZo.Audio272140_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file
		// counts as fresh.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the file loads and is fresh; in every other case it returns
	 * null, and the status (if changed) tells the caller why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		try {
			playlistFile = new Playlist.PlaylistLoader();
			if (playlistFile != null) {
				// Taken before load(), so the file's age is measured from the time of the request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// No status change here, so the status stays at what the caller set (LOADING).
					return playlist; // silently ignore this request
				}
				long age = now - playlistFile.timestamp;
				// With maxAge 86,400,000 and a timestamp two days old, age is 172,800,000, which
				// is past the limit, so the result is STALE and null; a timestamp in the future
				// (age < 0) is also treated as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistFile.create(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Must be caught before IOException, its superclass, so that a missing file gets its
			// own status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; valueOf expects the enum name written by
	 * putStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * The ACTION_* constants above begin with this prefix; the EXTRA_* keys do not.
	 */
	public static String getActionPrefix() {
		return "com.obviZo.Audio272140.PlaylistManager.";
	}
	
	static void setSharedPlaylist(Playlist sharedPlaylist) {
		com.obviZo.Audio272140_PlaylistManager.sharedPlaylist = sharedPlaylist;
	}
	
	/**
	 * A null playlist, a null or empty file name, or an IOException all end in ERROR_SAVING and an
	 * error broadcast; only success returns early.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (	playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			// SAVING keeps onDestroy from cancelling this loader while it writes.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Writes the field first so that broadcasts sent right after carry the new status.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, value.name());
				// commit() writes synchronously, so static status queries see the value as soon as
				// this returns.
				ed.commit();
			}
		}
	}
	
	/**
	 * Callers must set the status before calling, because EXTRA_STATUS is taken from the field.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this, and it is ready before any intent reaches
		// onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Lets a load or expand in progress stop when the service is destroyed; a save in progress is
	 * left to finish.
	 */
	@Override
	public void onDestroy() {
		// stop any loading still in progress, unless the playlist is being saved
		if (		status != PlaylistStatus.SAVING
				&& playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isExpanding() || !playlistExpander.isFinished())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		// Actions other than LOAD, EXPAND and SAVE, including CANCEL, fall through and do nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the limit is 24 hours (86,400,000 ms).
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation wins over a result, even if a playlist was created.
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_LOADED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so that receivers calling
							// getSharedPlaylist see the new playlist.
							sharedPlaylist = playlist;
							successIntent.putExtra(EXTRA_FILENAME, fileName);
							successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(successIntent);
						}
					} else {
						// The status here explains the failure: STALE, NOT_FOUND, ERROR_LOADING,
						// or LOADING if the loader failed or was cancelled without an exception.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A missing or empty file name counts as a load error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever the last load or setSharedPlaylist left here.
				Playlist playlist = sharedPlaylist;
				Playlist expanded = null;
				String playlistId = null;
				if (playlist != null) {
					playlistId = playlist.id;
					// Callers must supply all four array resource ids: 0 is not a valid resource
					// id, and getStringArray throws for it.
					final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so with the flag set
					// savePlaylist still runs and reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies the base URL, extra info, base name and flags
							// from the source and adds one track per array entry.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] fileNames = resources.getStringArray(fileNamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								playlistExpander.baseUrl = playlist.baseUrl;
								playlistExpander.extraInfo = playlist.extraInfo;
								playlistExpander.baseName = playlist.baseName;
								playlistExpander.flags = playlist.flags;
								expanded = playlistExpander
										.addTracks(fileNames, titles, descriptions, trackTypeStrings)
										.build();
							}
						}
					}
					// A builder cancelled during build() gives CANCELLED_EXPANDING, even if a
					// playlist was returned.
					if (playlistExpander != null
							&& (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent successIntent = new Intent();
							successIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							successIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							sharedPlaylist = expanded;
							successIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(successIntent);
						}
						// Saving comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (savePlaylist) {
							savePlaylist(expanded, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No shared playlist to expand, so playlistId is null in the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; savePlaylist reports the error if none was loaded.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = sharedPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
		}
	}

	/**
	 * Extends the IntentService onStartCommand() method to deal with the CANCEL intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
		// earlier request.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader and builder
				// again if they are still busy.
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is passed on to be queued; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
