/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are handled earlier, in onStartCommand, so they can flag work that is already
 * running. Every status change goes through setStatus, which keeps the field and a private
 * SharedPreferences entry in step. That lets other components poll the state through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. Results go out as local broadcasts. The
 * static currentPlaylist is set by the loaded and expanded broadcasts and is the input to EXPAND
 * and SAVE, so a load or setCurrentPlaylist must come before either.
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

public class Audio272151_PlaylistManager extends IntentService {
	/**
	 * Current playlist state; use {@link #getStatus(ContextWrapper)} to read the stored status
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Builder used for expanding the playlist */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark it CANCELLED from the main
	 * thread while the worker may still be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set in onCreate; every broadcast helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The current playlist
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent, while CANCEL is acted on only in
	 * onStartCommand.
	 */
	public static final String ACTION_LOAD = "com.obviZo.Audio272151.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.obviZo.Audio272151.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.obviZo.Audio272151.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obviZo.Audio272151.PlaylistManager.action.SAVE";
	
	public static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process see them.
	 */
	public static final String ACTION_PLAYLIST_LOADED = "com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = "com.obviZo.Audio272151.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_SAVED = "com.obviZo.Audio272151.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Key of the status entry in the preferences file read by getStatus.
	 */
	protected static final String STATUS = "STATUS";

	/**
	 * Creates an intent that loads a playlist.  A max age of 0 accepts a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272151_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audio272151_PlaylistManager() {
		// Name given to the IntentService worker thread.
		super("Audio272151_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left alone; otherwise a load or save in progress is marked CANCELLED
		// so it stops when the service goes away.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isExpanding() || !expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoading reports it while the file is read.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the limit is 24 h = 86,400,000 ms; createLoadIntent passes 0,
			// which turns the age check off.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
			// Checked after the load returns, because a cancel may have arrived from
			// onStartCommand while it ran.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result means stale, not found or failed; the broadcast carries whatever
			// status loadPlaylist last stored.
			if (loadedPlaylist != null) {
				broadcastPlaylistLoaded(loadedPlaylist, filename);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Reads the static field once, so a concurrent setCurrentPlaylist cannot change the
			// playlist partway through.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Kept so the error broadcasts after expansion can still name the playlist.
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;

			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A filename that is null passes the empty-string test; savePlaylist then rejects it
			// with ERROR_SAVING.
			boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// Stored in the field so onStartCommand and onDestroy can cancel it mid-build;
					// the id, name and metadata are copied from the current playlist.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.baseUrl = playlist.baseUrl;
						expander.extraInfo = playlist.extraInfo;
						expander.flags = playlist.flags;
						expander.baseName = playlist.baseName;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build wins even if build returned a playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// AudioService is notified before the broadcast, and broadcastPlaylistExpanded
			// replaces currentPlaylist before an optional save writes it out.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// SAVE always writes the shared current playlist; savePlaylist rejects a null one.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running request.
		String action = ((intent != null) ? intent.getAction() : null);
		if (ACTION_CANCEL.equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null when the load is cancelled, fails, finds the file missing or finds it stale; in
	 * the last three cases a matching status is also set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		PlaylistStatus loadingStatus;
		if (loader == null) {
			return null;
		}
		try {
			// Taken before loading, so the time spent reading does not count toward the playlist's
			// age.
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			long ageMillis = currentTimeMillis - loader.timestamp;
			// Example: with a limit of 86,400,000 ms, a playlist stamped 90,000,000 ms ago is
			// STALE. A timestamp in the future (negative age) is STALE too, and a limit of 0 skips
			// both checks.
			if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// currentPlaylist is not set here; broadcastPlaylistLoaded sets it afterwards.
			Playlist playlist = loader.create(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.notifyPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			loadingStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			loadingStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(loadingStatus);
		return null;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being saved, so a cancel or onDestroy acts on
		// this save.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * PlaylistStatus.valueOf throws IllegalArgumentException if the stored name matches no
	 * constant; an absent entry gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.obviZo.Audio272151.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		putStatusPref(STATUS, status);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Same string as the preferences file name, plus a trailing dot.
	 */
	public static String getPrefix() {
		return "com.obviZo.Audio272151.PlaylistManager.";
	}

	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio272151.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, status.name());
		// commit writes synchronously, so getStatus called elsewhere sees the new value as soon as
		// setStatus returns.
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers must set the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get the new playlist.
		currentPlaylist = loadedPlaylist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, for the same reason as in broadcastPlaylistLoaded.
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
}
