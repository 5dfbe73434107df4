/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a field and in shared preferences, so the static helpers such as getStatus can read
 * progress without holding the service. A loaded or expanded playlist is kept in a static field,
 * and EXPAND and SAVE work on that field, so a LOAD or a setCurrentPlaylist call has to come
 * first. A CANCEL intent is handled in onStartCommand on the main thread, not in the worker queue:
 * it raises a flag, marks the active loader and builder cancelled, and stops the service.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272167_PlaylistManager extends IntentService {
	
	/**
	 * onHandleIntent and onStartCommand match these action strings exactly; only CANCEL is acted
	 * on in onStartCommand.
	 */
	private static final String LOAD = "com.obviZo.Audio272167.PlaylistManager.action.LOAD";
	private static final String EXPAND = "com.obviZo.Audio272167.PlaylistManager.action.EXPAND";
	private static final String SAVE = "com.obviZo.Audio272167.PlaylistManager.action.SAVE";
	private static final String CANCEL = "com.obviZo.Audio272167.PlaylistManager.action.CANCEL";
	/**
	 * Name of the shared preferences file where setStatus persists the status under KEY_STATUS.
	 */
	private static final String PREFS_NAME = "com.obviZo.Audio272167.PlaylistManager";
	private static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	/**
	 * LOAD reads this extra and falls back to one day when it is absent; a value of 0 or less
	 * turns the staleness check in loadPlaylist off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Has effect only when a filename extra is also supplied.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers inside this app process get
	 * them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.obviZo.Audio272167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.obviZo.Audio272167.PlaylistManager.broadcast.ERROR";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance and is reachable from the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is still using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only CANCEL sets this, and nothing here clears it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audio272167_PlaylistManager() {
		super("Audio272167_PlaylistManager");
	}

	/**
	 * The max age is set to 0, which disables the staleness check, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD, null, context, Audio272167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, or when the file is stale, missing or
	 * unreadable; only the last three cases change the status, to STALE, NOT_FOUND or
	 * ERROR_LOADING, so a cancelled or failed load leaves the caller's LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus newStatus = null;
		try {
			loader = new Playlist.PlaylistLoader();
			if (loader != null) {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				// See if the playlist is too old to use
				long timeToLive = startTime - loader.timestamp;
				if (maxAgeMillisecs > 0
						&& (timeToLive < 0 || timeToLive > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}

				// The Playlist object is built only after the age check passes, and AudioService
				// is told before onHandleIntent sends its broadcast.
				playlist = loader.create(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		// newStatus is set only by the exception handlers.
		if (newStatus != null) {
			setStatus(newStatus);
		}
		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so any component can check progress; it
	 * returns UNKNOWN until a status has been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			if (settings.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}				
		}
		return status;
	}
	
	/**
	 * This prefix covers the request actions and the broadcast actions, but not the extras, which
	 * use a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.obviZo.Audio272167.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE requests act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename yields ERROR_SAVING plus an error broadcast; otherwise
	 * the playlist is wrapped in a new loader, and that loader replaces the field so onDestroy
	 * sees a save in progress.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null) {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);			
		}
	}

	/**
	 * commit() writes synchronously, so getStatus on another thread sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status so receivers can tell which stage failed; the filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);;
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);;
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A running load is cancelled unless a save is under way, so an interrupted write is never
	 * abandoned; an unfinished expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Don't try to cancel the loader while saving is in progress.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isExpanding() || !expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so bad input still goes through
			// a recorded status change.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel that arrives during the load overrides whatever status loadPlaylist set and
			// is reported as CANCELLED_LOADING.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart, or
			// see LOADING when the loader failed without throwing.
			if (playlist == null) {
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_STATUS, status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
			} else {
				if (playlist != null) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist get the new one.
					currentPlaylist = playlist;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent2);
				}
			}
		} else if (EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null, expandedPlaylist = null;
			String filename;

			// EXPAND needs an existing playlist from an earlier LOAD or setCurrentPlaylist.
			if ((playlist = currentPlaylist) == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String id = playlist.id;
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, since only an empty one fails it; savePlaylist
			// then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				

			// Expand the playlist
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					this.expander = new Playlist.PlaylistBuilder(playlist.id,
							playlist.name);
					if (this.expander != null) {
						// Each extra names a string-array resource. The four arrays go to the
						// builder along with the original playlist's base URL, extra info, base
						// name and flags, so the expanded playlist keeps those values.
						int full_track_files_res_id = intent.getIntExtra(
								EXTRA_FILES_RES_ID, 0);
						int track_titles_res_id = intent.getIntExtra(
								EXTRA_TITLES_RES_ID, 0);
						int track_descriptions_res_id = intent.getIntExtra(
								EXTRA_DESCRIPTIONS_RES_ID, 0);
						int track_types_res_id = intent.getIntExtra(
								EXTRA_TRACK_TYPES_RES_ID, 0);
						String[] full_track_files = res.getStringArray(full_track_files_res_id);
						String[] titles = res.getStringArray(track_titles_res_id);
						String[] descriptions = res.getStringArray(track_descriptions_res_id);
						String[] types = res.getStringArray(track_types_res_id);
						expander.baseUrl = playlist.baseUrl;
						expander.extraInfo = playlist.extraInfo;
						expander.baseName = playlist.baseName;
						expander.flags = playlist.flags;
						expandedPlaylist = expander.addTracks(full_track_files, titles, descriptions, types).build();
					}
				}
			}

			// Catches a cancel from onStartCommand or onDestroy that landed while the tracks were
			// being built.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			// The order is EXPANDED, then AudioService is notified, the current playlist is
			// replaced, the broadcast goes out, and last comes the optional save, so SAVED or
			// ERROR_SAVING follows EXPANDED.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent intent2 = new Intent();
					intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent2);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		} else if (SAVE.equals(action)) {
			// Saves whatever is in currentPlaylist; if it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			Playlist playlist = currentPlaylist;
			String filename;

			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * This runs on the main thread when the intent arrives, so CANCEL takes effect on the running
	 * work right away instead of waiting behind it in the queue; super still queues the intent,
	 * and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				// The builder's own cancel is used, which expander.isCancelled() checks after
    				// the build.
    				expander.cancel();
    			}
        		stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
