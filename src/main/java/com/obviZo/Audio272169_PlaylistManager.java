/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a saved playlist and
 * checks its age, an expand intent rebuilds the current playlist from four string-array resources,
 * and a save intent writes the current playlist to a file. Each step records its PlaylistStatus in
 * the volatile field and in shared preferences, so other components can poll it through readStatus
 * and the isX helpers without a service instance. Results go out as local broadcasts carrying the
 * filename, playlist id or status name. A cancel intent is acted on in onStartCommand, on the main
 * thread, so it can reach loader or expander work already running.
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

public class Audio272169_PlaylistManager extends IntentService {

	/**
	 * Shared with callers through the static accessors; replaced after a successful load or
	 * expand, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread; cancelWork writes through them to stop work in
	 * progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by cancelWork; once true, a later load on this instance reports CANCELLED_LOADING
	 * and an expand reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	/**
	 * Obtained in onCreate; every result and error broadcast goes through it, so broadcasts stay
	 * inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;

    public Audio272169_PlaylistManager() {
		super("Audio272169_PlaylistManager");
    }

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Handled here before the intent is queued, so a cancel takes effect while the worker
		// thread is still busy with an earlier intent; the cancel intent is still passed to super
		// and later reaches onHandleIntent, where it does nothing.
		if (intent != null)
			if (Actions.ACTION_CANCEL.equals(intent.getAction())) {
				cancelWork();
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander that is still active.
				stopSelf();
			}

		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is left to finish writing its file; in any other
		// status an active load or save is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		// The expander is cancelled if it is still expanding or has not finished building.
		if ((expander != null) && (expander.isExpanding() || !expander.isFinished()))
			expander.cancel();

		super.onDestroy();

	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		// Android may pass a null intent here; such a call does nothing.
		if (null == intent) {
			return;
		}

		final String action = intent.getAction();

		// handle Load action
		if (Actions.ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
			// defaults to one day
			final long cacheMaxAge = intent.getLongExtra(Actions.EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((null == filename) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist returns null for stale, missing, failed or cancelled loads and leaves
			// the reason in status.
			final Playlist playlist = this.loadPlaylist(filename, cacheMaxAge);
			// Cancellation is checked first, so a cancelled load sends an error broadcast even
			// when a playlist came back.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {

				// A null playlist without cancellation (stale, not found or I/O error) is reported
				// as not loaded with the status name, not as an error.
				final Intent broadcastIntent = new Intent();

				broadcastIntent.setAction(Receivers.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Actions.EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(Actions.EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

			} else if (playlist != null) {

				if (playlist != null) {

					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(Receivers.ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Stored before broadcasting, so receivers that call getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(Actions.EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcastIntent);

				}

			}
			return;
		}

		// handle Expand action
		if (Actions.ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String id = playlist.id;

			// Missing resource ids default to 0, and getStringArray throws
			// Resources.NotFoundException for an id that does not exist, so callers are expected
			// to pass all four.
			final int filesResId = intent.getIntExtra(Actions.EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(Actions.EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(Actions.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(Actions.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String saveFilename = intent.getStringExtra(Actions.EXTRA_FILENAME);
			// Saving needs the flag and a filename that is not empty; a missing filename gives
			// null, which passes this check, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(saveFilename)
					&& intent.getBooleanExtra(Actions.EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			} else if (null != this.getResources()) {
				// The builder keeps the current playlist's id and name and copies its baseUrl,
				// extraInfo, baseName and flags before tracks from the four arrays are added.
				this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
				if (this.expander != null) {
					final Resources res = this.getResources();
					final String[] files = res.getStringArray(filesResId);
					final String[] titles = res.getStringArray(titlesResId);
					final String[] descriptions = res.getStringArray(descriptionsResId);
					final String[] trackTypes = res.getStringArray(trackTypesResId);
					expander.baseUrl = playlist.baseUrl;
					expander.extraInfo = playlist.extraInfo;
					expander.baseName = playlist.baseName;
					expander.flags = playlist.flags;
					expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}

			// A cancel that arrives during addTracks or build is seen here afterwards, and any
			// expanded result is dropped.
			if ((this.expander != null) && this.expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
			} else if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);

				AudioService.notifyPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {

					final Intent broadcastIntent = new Intent();

					broadcastIntent.setAction(Receivers.ACTION_BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(broadcastIntent);

				}
				// Saving runs on the same worker thread after the expanded broadcast, so status
				// goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, saveFilename);
				}
			} else {
				// Reached when getResources returned null or the builder produced no playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}

			return;

		}

		// handle Save action
		if (Actions.ACTION_SAVE.equals(action)) {
			// Status becomes SAVING before the inputs are checked; savePlaylist replaces it with
			// ERROR_SAVING if the current playlist or filename is missing.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(Actions.EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}

		// Cancel is handled in onStartCommand
		if (Actions.ACTION_CANCEL.equals(action)) {
		}


	}

	/**
	 * Called on the main thread; it only flags the loader and expander, and the worker thread
	 * notices through their isCancelled checks and the cancelled field.
	 */
	private void cancelWork() {

		cancelled = true;

		if (loader != null) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null) {
			expander.cancel();
		}

	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a loaded file is accepted
	 * whatever its timestamp.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Actions.ACTION_LOAD, null, context, Audio272169_PlaylistManager.class);
		intent.putExtra(Actions.EXTRA_FILENAME, filename);
		intent.putExtra(Actions.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is fresh
	 * enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or still
	 * LOADING after a cancelled or failed load.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {

				// The time is read before loading, so the duration of the load does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}
				final long cacheFileAge = (now - loader.timestamp); // ms
				// With maxAge 86400000 and a file stamped 90000000 ms ago the age exceeds the
				// limit and the status is STALE; a timestamp in the future gives a negative age,
				// also STALE; a maxAge of 0 or less skips the check.
				if ((maxAgeMillis > 0) && ((cacheFileAge < 0) || (cacheFileAge > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.create(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.notifyPlaylistLoaded(playlist);
				}

			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}

		return playlist;

	}

	/**
	 * Reads the value saveStatus writes to the same preferences file, so it reflects the last
	 * status set by any instance; valueOf throws IllegalArgumentException if the stored name is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences("com.obviZo.Audio272169.PlaylistManager", MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	@SuppressWarnings("SameReturnValue")
	public static String getActionPrefix() {
		return Actions.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Replaces the shared loader with one wrapping this playlist, so cancelWork can still reach
	 * the save while it runs, and onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((null == playlist) || (null == filename) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {

		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Receivers.ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Actions.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	/**
	 * Updates both the field and preferences; commit writes synchronously, so the stored status is
	 * current before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {

		final SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio272169.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers set the status first; the filename and playlist id
	 * are added only when they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {

		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(Receivers.ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Actions.EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Actions.EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Actions.EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the field, so they work from any component
	 * without a running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Actions share ACTION_PREFIX, while extras use a separate prefix of their own.
	 */
	private static class Actions {

		static final String ACTION_PREFIX = "com.obviZo.Audio272169.PlaylistManager.";

		static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
		static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

		static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";

		static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
		static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
		static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";

		static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
		static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
		static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	}

	/**
	 * Broadcast actions build on the same action prefix as the intents the service accepts.
	 */
	private static class Receivers {

		private static final String ACTION_BROADCAST_PREFIX = Actions.ACTION_PREFIX + "broadcast.";

		static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
		static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
		static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
		static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
		static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

	}

}
