/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through LocalBroadcastManager. The playlist in use lives in the
 * static currentPlaylist. A successful load or expand replaces it, and expand and save read it, so
 * each action depends on what earlier intents left there. Every status change is also committed to
 * private shared preferences, which lets the static isLoading, isBusy and isExpanding queries read
 * it from any component. A cancel intent is caught in onStartCommand on the main thread and sets
 * flags that the worker checks after loading or expanding.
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

public class Audio272119_PlaylistManager extends IntentService  {
	public Audio272119_PlaylistManager() {
		super("Audio272119_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a load built here accepts a
	 * saved file of any age.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272119_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Static, so it outlives any one service instance; broadcastPlaylist and setCurrentPlaylist
	 * write it, and the expand and save actions read it.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loader and builder are replaced on the worker thread while onStartCommand and onDestroy read
	 * them on the main thread; volatile makes each new reference visible across those threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;

	/**
	 * Set only by a CANCEL intent and checked by the load and expand paths after their work
	 * returns.
	 */
	private volatile boolean cancelled;

	static boolean isExpanding(ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading alone doesn't count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written. Otherwise valueOf parses the stored name and
	 * throws IllegalArgumentException if it matches no constant; saveStatus stores status.name(),
	 * so those values round-trip.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLISTMANAGER_STATUS_KEY)) {
				String s = prefs.getString(PLAYLISTMANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getPrefsPrefix() {
		return PLAYLISTMANAGER_PREFS_KEY + '.';
	}

	/**
	 * Updates the field used in this instance's broadcasts and persists the name for the static
	 * queries; commit writes synchronously, so a loadStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLISTMANAGER_STATUS_KEY, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * EXTRA_STATUS carries the current status field, so callers must set the failure status before
	 * calling this; filename and playlist id are added only when non-null.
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

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service doesn't mark
		// a save as cancelled; any other loader that is still loading or saving is flagged
		// CANCELLED directly.
		if (this.status != PlaylistStatus.SAVING && this.loader != null) {
			if (this.loader.isLoading() || this.loader.isSaving()) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.builder != null) {
			if (this.builder.isExpanding() || !this.builder.isFinished()) {
				this.builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent processes intents one after another on the
		// worker, so a queued cancel would only run after the work it is meant to stop. The intent
		// still goes to super and later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the max age is 1000*60*60*24 = 86,400,000 ms; createLoadIntent
			// passes 0 instead.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation outranks the result: even a playlist that loaded is dropped, and
			// CANCELLED_LOADING is broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylist(BROADCAST_PLAYLIST_LOADED, filename, playlist);
			}
			else {
				// EXTRA_STATUS holds whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING when the loader reported failure.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expanding builds on the current playlist, so a load or setCurrentPlaylist must come
			// first; with none, ERROR_EXPANDING is broadcast.
			Playlist playlist = Audio272119_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String origPlaylistId = playlist.id;
			// Each id defaults to 0 and must name an existing string array, since getStringArray
			// throws Resources.NotFoundException otherwise.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int newTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set savePlaylist
			// still runs and fails with ERROR_SAVING; an empty filename turns saving off.
			final boolean saveAfterExpanding = !"".equals(filename)
				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the original id and name and copies baseUrl,
					// extraInfo, baseName and flags before the resource tracks are added.
					this.builder = new Playlist.PlaylistBuilder(origPlaylistId, playlist.name);
					if (builder != null) {
						String[] filenames = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(newTitlesResId);
						String[] captions = res.getStringArray(descsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.builder.baseUrl = playlist.baseUrl;
						this.builder.extraInfo = playlist.extraInfo;
						this.builder.baseName = playlist.baseName;
						this.builder.flags = playlist.flags;
						playlist = builder.addTracks(filenames, titles, captions, trackTypes).build();
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			// builder.cancel() from onStartCommand or onDestroy can arrive during addTracks or
			// build; checking here keeps a cancelled expansion from being published.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
				return;
			}
			// Order matters: status becomes EXPANDED, AudioService is notified, and
			// broadcastPlaylist swaps currentPlaylist to the expanded one. Only then does the
			// optional save move the status on to SAVING and then SAVED or ERROR_SAVING.
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Receives the expanded playlist.
				AudioService.notifyPlaylistExpanded(playlist);
				if (playlist != null) {
					broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
				}
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			// Saves whatever is current; savePlaylist rejects a null playlist or a null or empty
			// filename.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = Audio272119_PlaylistManager.currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		else if (ACTION_CANCEL.equals(action)) {
			return;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null) {
			try {
				// The age is the time taken just before loading minus the loader's timestamp. For
				// example, 10,000,000 minus 9,000,000 gives 1,000,000 ms, which is within the
				// one-day default, so the playlist is fresh. A timestamp later than now gives a
				// negative age and counts as stale, and a max age of 0 skips the check.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null without changing the status, which stays LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long loadTime = timestamp - loader.timestamp;
				if (maxAgeMillisecs > 0 && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.create(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.notifyPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The saving loader replaces the field so that CANCEL can reach it; onDestroy skips it
		// while the status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}

	private void broadcastPlaylist(String action, String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is replaced before sending so that receivers calling getCurrentPlaylist
		// get this playlist; playlist must be non-null because its id is read.
		currentPlaylist = playlist;
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	// Types of intent actions this service handles
	public static final String ACTION_LOAD = "com.obviZo.Audio272119.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obviZo.Audio272119.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obviZo.Audio272119.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obviZo.Audio272119.PlaylistManager.action.CANCEL";

	// Intent extras
	public static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Private, so only this class can set it by name, as createLoadIntent does.
	 */
	private static final String EXTRA_MAX_AGE = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.obviZo.Audio272119.PlaylistManager.broadcast.ERROR";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obviZo.Audio272119.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Name of the shared preferences file holding the status; STATUS is the key inside it.
	 */
	private static final String PLAYLISTMANAGER_PREFS_KEY = "com.obviZo.Audio272119.PlaylistManager";
	private static final String PLAYLISTMANAGER_STATUS_KEY = "STATUS";
}
