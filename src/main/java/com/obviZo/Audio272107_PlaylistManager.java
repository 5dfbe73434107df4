/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result goes out as a local broadcast, and a status name is written to private shared
 * preferences so other components can poll it through readStatus. onHandleIntent dispatches on the
 * action: load reads a file through a PlaylistLoader and may reject it as too old; expand appends
 * tracks named by four string-array resources to the current playlist through a PlaylistBuilder;
 * save writes the current playlist. Cancel intents are caught in onStartCommand, which flags
 * whatever loader or builder is in flight.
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

public class Audio272107_PlaylistManager extends IntentService {
	
	
	/**
	 * Static, so it outlives a single service instance; it holds the last playlist a successful
	 * load or expand stored, or what setCurrentPlaylist set. While it is null, expand ends with
	 * ERROR_EXPANDING and save ends with ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These three fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * for EXTRA_STATUS, so it must be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns null on cancel, loader failure, stale file, missing file or IOException. Each of the
	 * last three sets its own status; on cancel or failure the status stays LOADING as set by
	 * onHandleIntent.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
		playlistFile = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent reading is not counted toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed())
					return playlist;
				long age = now - playlistFile.timestamp; 
				// With maxAgeMilliSecs 86,400,000 (24 hours) and a file stamped 25 hours ago, age
				// is 90,000,000, so the playlist is STALE and null is returned; a negative age
				// (timestamp in the future) is stale too. Zero disables the check.
				if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else { 
					playlist = playlistFile.create(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.notifyPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
					setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}
	
	
	/**
	 * Sets max age 0 so the file is accepted whatever its age; without that extra, onHandleIntent
	 * would default to 24 hours.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272107_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}
	
	
	/**
	 * Reads the persisted status, giving UNKNOWN when none was stored. A stored string that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	 
	public Audio272107_PlaylistManager() {
		super(MODULE_NAME);
	}


	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING at once. Otherwise the
	 * playlist is wrapped in a loader and saved, ending in SAVED plus a saved broadcast, or
	 * ERROR_SAVING plus an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		} 
	}


	/**
	 * The field is updated first, then persisted with a synchronous commit, so readStatus
	 * elsewhere sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus(STATUS_KEY, newStatus);
	}


	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = null;
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, newStatus.name());
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Receivers tell the failing stage from EXTRA_STATUS; the filename and id extras are added
	 * only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These helpers read the persisted status rather than the field, so callers need only a
	 * ContextWrapper, not the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish; a load, or a save started without SAVING status, is
		// marked cancelled. The builder is cancelled if it is still expanding or not yet finished.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if (expander != null && (expander.isExpanding() || !expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24-hour limit.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MS, TWENTY_FOUR_HOURS_IN_MILLISECONDS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
			// Cancellation wins even when a playlist was read: it is dropped, currentPlaylist is
			// left alone, and the error carries CANCELLED_LOADING.
			if (cancelled || 
					playlistFile != null && playlistFile.isCancelled() ||
					expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so a receiver calling getCurrentPlaylist gets
					// this playlist; the status stays FRESH from loadPlaylist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist, or LOADING when the
				// loader failed without setting one.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist gluedPlaylist = null;
			Playlist playlist = Audio272107_PlaylistManager.currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int trackTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int trackDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			// True only when the flag is set and the filename is not empty. A null filename passes
			// this test, and savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(playlistFilename) && 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder copies id, name, baseUrl, extraInfo, baseName and flags, so the
					// expanded playlist keeps the original's settings while gaining the tracks
					// from the four parallel arrays.
					expander = new Playlist.PlaylistBuilder(
							playlist.id, playlist.name);
					if (expander != null) {
						String[] adHocFileNames = resources.getStringArray(fileNamesResId);
						String[] adHocTrackTitles = resources.getStringArray(trackTitlesResId);
						String[] adHocTrackDescriptions = resources.getStringArray(trackDescriptionsResId);
						String[] adHocTrackTypes = resources.getStringArray(trackTypesResId);
						expander.baseUrl = playlist.baseUrl;
						expander.extraInfo = playlist.extraInfo;
						expander.baseName = playlist.baseName;
						expander.flags = playlist.flags;
						gluedPlaylist =expander.addTracks(adHocFileNames, 
								adHocTrackTitles, 
								adHocTrackDescriptions,
								adHocTrackTypes).build();
					}
				}
			}
			// A cancel that arrived during the build discards its result before it can replace
			// currentPlaylist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (gluedPlaylist != null) {
				// A following save overwrites EXPANDED with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyPlaylistExpanded(gluedPlaylist);
				if (gluedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = gluedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, gluedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding)
					savePlaylist(gluedPlaylist, playlistFilename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {
			// Saves currentPlaylist, which is whatever the last load or expand left, under the
			// filename extra.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio272107_PlaylistManager.currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		} 
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	

	private static final String MODULE_NAME = "Audio272107_PlaylistManager";
	private static final String PACKAGE_PREFIX = "com.obviZo.Audio272107.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.obviZo.PlaylistManager.";
	/**
	 * The prefix minus its trailing dot: "com.obviZo.Audio272107.PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	/**
	 * 86,400,000 milliseconds.
	 */
	static final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 1000L * 60L * 60L * 24L;
	
	
	
}
