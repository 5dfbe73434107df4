/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes its status both to a volatile
 * field and to shared preferences, so static helpers such as isLoading can answer from other
 * components. LOAD reads a file through a PlaylistLoader, checks its age and makes the result the
 * process-wide current playlist. EXPAND builds a new playlist from that current playlist plus
 * string arrays from resources, and can save it afterwards; SAVE writes the current playlist. A
 * CANCEL intent is caught in onStartCommand on the main thread, so it can flag the running loader
 * or builder while onHandleIntent is still busy.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272132_PlaylistManager extends IntentService {
	/**
	 * Shared across the process through the static accessors; onHandleIntent replaces it only
	 * after a load or expand succeeds and is not cancelled.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while
	 * onHandleIntent replaces it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the last status written by setStatus; broadcasts read it for their STATUS
	 * extra, while other components read the persisted copy through readStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate, before any intent is handled; every outcome broadcast goes through it,
	 * so only receivers in this process get them.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio272132_PlaylistManager() {
		super("Audio272132_PlaylistManager");
	} // cons

	// ----------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filenameParam) {
		// The max age of 0 makes loadPlaylist skip the age test, so a file of any age is accepted;
		// an intent without this extra would get the one-day default read in onHandleIntent.
		final Intent result = new Intent("com.obviZo.Audio272132.PlaylistManager.action.LOAD",
				null, context, Audio272132_PlaylistManager.class);
		result.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filenameParam);
		result.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	} // createLoadIntent

	/**
	 * Returns the created playlist only when the load neither failed nor was cancelled and the
	 * file is young enough; otherwise it returns null, with the reason in the status for the
	 * not-found, stale and read-error cases.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		try {
			if (playlistLoader != null) {
				// Captured before load, so the age is measured against the moment the request
				// began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load leaves result null and the status still LOADING here;
				// onHandleIntent then turns the cancel case into CANCELLED_LOADING.
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						final long age = now - playlistLoader.timestamp;
						// Example with maxAgeMillis 86,400,000: a file stamped 90,000,000 ms ago
						// is over the limit and becomes STALE, and a timestamp in the future gives
						// a negative age, which is also STALE.
						if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
							result = playlistLoader.create(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService is told about the playlist before onHandleIntent makes
							// it current and sends PLAYLIST_LOADED.
							AudioService.notifyPlaylistLoaded(result);
						} else {
							setStatus(PlaylistStatus.STALE);
						} // if ok else
					} // if
				} // if
			} // if
		} catch (FileNotFoundException fnfx) {
			// FileNotFoundException is a subclass of IOException, so it has to be caught first to
			// get its own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // try
		return result;
	} // loadPlaylist

	/**
	 * Reads the status stored by putStatus and returns UNKNOWN when none is stored; Enum.valueOf
	 * throws IllegalArgumentException if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences("com.obviZo.Audio272132.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} // if
		} // if
		return result;
	} // readStatus

	public static String getPreferencesName() {
		return "com.obviZo.Audio272132.PlaylistManager.";
	} // getPreferencesName

	/**
	 * Replaces the shared playlist that SAVE writes and EXPAND starts from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist

	/**
	 * Wraps the playlist in a new loader for writing and reports SAVED or ERROR_SAVING through
	 * both the status and a broadcast; a null playlist, or a null or empty filename, fails at once
	 * without touching any file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
		    // Bad state
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // if
		setStatus(PlaylistStatus.SAVING);
		// Storing the new loader in the field lets a CANCEL that arrives during the write reach
		// this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		} // try
	} // savePlaylist

	/**
	 * Each change goes to both the field and shared preferences, so isLoading, isSaving and
	 * isExpanding see the same value from other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	} // setStatus

	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved

	/**
	 * commit writes synchronously on the calling thread, so the value is stored before any
	 * broadcast that follows.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio272132.PlaylistManager", 0);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			} // if
		} // if
	} // putStatus

	/**
	 * Carries the current status name, so callers set the status first; the filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio272132.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
		} // if
		if (playlistId != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		broadcastManager.sendBroadcast(intent);
	} // broadcastError

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	} // isExpanding

	/**
	 * EXPANDING counts as loading as well, so a stored EXPANDING makes this return true.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus stat = readStatus(cw);
		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	} // isLoading

	/**
	 * EXPANDING also counts here, as in isLoading, so during an expand both queries return true.
	 */
	static boolean isSaving(ContextWrapper cw) {
		final PlaylistStatus stat = readStatus(cw);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	} // isSaving

	// ----------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	} // onCreate

	// ----------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// A loader that is still loading or saving is marked CANCELLED, unless the status is
		// SAVING, in which case the write is left to finish.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if
			} // if
		} // if
		if (playlistExpander != null) {
	        if (playlistExpander.isExpanding() || !playlistExpander.isFinished()) {
	        	playlistExpander.cancel();
	        } // if
		} // if
		super.onDestroy();
	} // onDestroy

	// ----------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		
		// --------------------------------------------------
		if ("com.obviZo.Audio272132.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is stored before the filename check, so a missing or empty filename moves
			// straight from LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
			// Defaults to one day, 24*60*60*1000 = 86,400,000 ms, when the sender leaves the extra
			// out; createLoadIntent always supplies 0, which turns the age test off.
			final long maxAge = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // if filename ok
			final Playlist newPlaylist = loadPlaylist(filename, maxAge);
			// A cancel takes priority over whatever loadPlaylist returned, even a loaded playlist,
			// which then never becomes current and gets no PLAYLIST_LOADED broadcast.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} // if cancelled
			// A null result covers NOT_FOUND, STALE, ERROR_LOADING and a failed load still marked
			// LOADING; receivers tell these apart by the STATUS extra.
			if (newPlaylist == null) {
				final Intent int2 = new Intent();
				int2.setAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				int2.addCategory(Intent.CATEGORY_DEFAULT);
				int2.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
				int2.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(int2);
				return;
			} // if not loaded
			if (newPlaylist != null) {
				final Intent int2 = new Intent();
				int2.setAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_LOADED");
				int2.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before the broadcast is sent, so a receiver that
				// calls getCurrentPlaylist gets the new playlist.
				currentPlaylist = newPlaylist;
				int2.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
				int2.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
				broadcastManager.sendBroadcast(int2);
			} // if loaded
		} // LOAD

		// --------------------------------------------------
		else if ("com.obviZo.Audio272132.PlaylistManager.action.EXPAND".equals(action)) {
			// EXPAND needs an existing current playlist; the local copy in oldPlaylist keeps its
			// id and fields fixed even if setCurrentPlaylist runs meanwhile.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			final String oldPlaylistId = (oldPlaylist == null ? null : oldPlaylist.id);
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // if
			// Each of the four ids must name a string-array resource; a missing extra leaves 0,
			// and getStringArray rejects that with Resources.NotFoundException.
			final int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String newFilename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
			boolean saveAfterExpanding = false;
			// Only an empty string turns saving off; a null filename counts as saving, so with
			// SAVE_AFTER_EXPANDING set, savePlaylist receives null and reports ERROR_SAVING.
			final boolean reallySave = !"".equals(newFilename);
			if (reallySave) {
				final boolean saveAfter = intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (saveAfter) {
					saveAfterExpanding = true;
				} // if saveAfter
			} // if reallySave
			// A CANCEL received before this point stops the expand and leaves currentPlaylist
			// untouched.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null) {
				final Resources resources = getResources();
				if (resources == null) {
					newPlaylist = null;
				} else {
					// The builder gets the old id and name, and below it also gets the old
					// baseUrl, extraInfo, baseName and flags before the resource tracks are added.
					playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander == null) {
						newPlaylist = null;
					} else {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						playlistExpander.baseUrl = oldPlaylist.baseUrl;
						playlistExpander.extraInfo = oldPlaylist.extraInfo;
						playlistExpander.baseName = oldPlaylist.baseName;
						playlistExpander.flags = oldPlaylist.flags;
						newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					} // if expander ok else
				} // if resources ok else
			} // if oldPlaylist ok else
			// A cancel that reaches the builder during addTracks or build is checked here, before
			// anything is published, so a cancelled expand never replaces currentPlaylist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			} // if cancelled
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the new playlist. currentPlaylist is replaced only after
				// this call.
				AudioService.notifyPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					final Intent int2 = new Intent();
					int2.setAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					int2.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					int2.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(int2);
				} // if expanded
				// The save runs after the EXPANDED broadcast and writes the new playlist, so the
				// status then moves on to SAVING and then to SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, newFilename);
				} // if saveAfter
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			} // if status ok else
		} // EXPAND
		
		// --------------------------------------------------
		else if ("com.obviZo.Audio272132.PlaylistManager.action.SAVE".equals(action)) {
			// SAVING is also set inside savePlaylist; the playlist written is whatever
			// currentPlaylist holds at this moment.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);
		} // SAVE

		// --------------------------------------------------
		else if ("com.obviZo.Audio272132.PlaylistManager.action.CANCEL".equals(action)) {
		} // CANCEL

	} // onHandleIntent

	// ----------------------------------------------------------------------
	// Processes CANCEL intent immediately, rather than waiting for
	// currently-running onHandleIntent.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.obviZo.Audio272132.PlaylistManager.action.CANCEL".equals(action)) {
				// The volatile flag and the loader state written here are seen by the worker
				// thread, which checks them after loading and around expanding.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				} // if
				if (playlistExpander != null) {
					playlistExpander.cancel();
				} // if
				this.stopSelf();
			} // if CANCEL
		} // if intent
        // The CANCEL intent is still handed to super, which queues it for onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
	} // onStartCommand
	
} // Audio272132_PlaylistManager
