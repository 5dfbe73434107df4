/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Load reads a file through a PlaylistLoader
 * and keeps the result only if it is fresh enough. Expand builds a new playlist from the current
 * one plus track arrays from resources, and may then save it. Save writes the current playlist to
 * a file. Each status change goes both into a volatile field and into shared preferences, so the
 * static helpers can check progress from any context, and cancel requests flag the running loader
 * or builder without waiting in the queue.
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

public class Audio272113_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; getPrefixName hands it to other classes.
	 */
	private final static String PREFIX_NAME = "com.obviZo.Audio272113.PlaylistManager.";
	
	/**
	 * Preferences file that holds the persisted status under the STATUS_PREF key.
	 */
	private final static String PREFS_NAME = "com.obviZo.Audio272113.PlaylistManager";
	
	// extras use a prefix without the audio id
	private final static String EXTRA_PREFIX = "com.obviZo.PlaylistManager.";
	
	protected final static String ACTION_LOAD = PREFIX_NAME + "action.LOAD";
	protected final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	protected final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	protected final static String ACTION_EXPAND = PREFIX_NAME + "action.EXPAND";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * A save after expanding happens only when this flag is true and the filename extra is not the
	 * empty string.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	protected final static String ACTION_SAVE = PREFIX_NAME + "action.SAVE";
	
	protected final static String ACTION_CANCEL = PREFIX_NAME + "action.CANCEL";
	
	protected final static String BROADCAST_PLAYLIST_LOADED = PREFIX_NAME + "broadcast.PLAYLIST_LOADED";
	protected final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_NAME + "broadcast.PLAYLIST_NOT_LOADED";
	protected final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX_NAME + "broadcast.PLAYLIST_EXPANDED";
	
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX_NAME + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX_NAME + "broadcast.ERROR";
	/**
	 * Status name carried by error and not-loaded broadcasts, copied from the status field when
	 * the intent is built.
	 */
	protected final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	protected final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	private final static String STATUS_PREF = "STATUS";
	
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel, hence volatile; each load or save replaces it.
	 */
	private volatile Playlist.PlaylistLoader storage;
	
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives a service instance: a successful load or expand sets it, as does
	 * setCurrentPlaylist, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the latest status; the static query methods read the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a cancel request, and once true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	public Audio272113_PlaylistManager() {
		super("Audio272113_PlaylistManager");
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio272113_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null unless the loader neither failed nor was cancelled and the saved copy is young
	 * enough, leaving status as NOT_FOUND, ERROR_LOADING or STALE, or unchanged when the loader
	 * fails or is cancelled without throwing.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		Playlist playlist = null;
		
		storage = new Playlist.PlaylistLoader();
		
		if (null != storage) {
			try {
				// Age is measured from before the load, so load time does not count. Example: max
				// age 86,400,000 and a timestamp 90,000,000 ms before the start gives STALE and
				// null; a timestamp after the start gives a negative age, also STALE unless max
				// age is 0 or less.
				long loadStartTime = System.currentTimeMillis();
				storage.load(this, filePath);
				if ( !storage.isCancelled() && !storage.hasFailed()) {
					long ageMillis = loadStartTime - storage.timestamp;
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						// AudioService hears of the playlist before onHandleIntent broadcasts it.
						playlist = storage.create(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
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
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (null != preferences && preferences.contains(Audio272113_PlaylistManager.STATUS_PREF)) {
			status = PlaylistStatus.valueOf(preferences.getString(Audio272113_PlaylistManager.STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getPrefixName() {
		return PREFIX_NAME;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The playlist is wrapped in a new loader held in storage, where a cancel can reach it, though
	 * onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		if (null == playlist || null == filePath || "".equals(filePath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlist);
		
		if (null == storage) {
			return;
		}
		try {
			storage.save(this, filePath);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filePath);					
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}								
	}
	
	/**
	 * Must run before broadcastError, which copies the field into its intent; commit writes
	 * synchronously, so a status query right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio272113_PlaylistManager.EXTRA_FILENAME, filePath);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		
		if (null == prefs) {
			return;
		}
		
		SharedPreferences.Editor edit = prefs.edit();
		
		if (null == edit) {
			return;
		}
		
		edit.putString(key, status.name());
		
		edit.commit();
	}
	
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio272113_PlaylistManager.EXTRA_STATUS, status.name());
		// Null path or id are left out rather than sent as null extras.
		if (null != filePath) {
			intent.putExtra(Audio272113_PlaylistManager.EXTRA_FILENAME, filePath);
		}
		if (null != playlistId) {
			intent.putExtra(Audio272113_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
	// set up broadcast manager here
	@Override
	public void onCreate() {
		super.onCreate();

		// Every outcome is broadcast through this manager, so it has to exist before
		// onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish on destroy; a load, or an unfinished expand, is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (null != storage && (storage.isLoading() || storage.isSaving())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isExpanding() || !expander.isFinished())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted before the path is checked, so isLoading reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// An absent extra defaults to 86,400,000 ms, one day; createLoadIntent always
				// supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L*60L*60L*24L);
				
				if (null == filePath || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
				// Cancellation is checked first, so a cancelled load is reported as an error even
				// if a playlist came back; the expander may be left over from an earlier expand in
				// this instance.
				if (true == cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
				} else if (null == playlist) {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else if (null != playlist) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored before broadcasting so receivers calling getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
					
					loadedIntent.putExtra(EXTRA_FILENAME, filePath);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					
					broadcastManager.sendBroadcast(loadedIntent);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expand needs an earlier load, expand or setCurrentPlaylist; without a seed it
				// fails at once.
				Playlist seedPlaylist = currentPlaylist;
				if (null == seedPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String seedPlaylistId = seedPlaylist.id;
				
				// resource ids of the arrays the playlist is expanded from
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
				// A cancel that came in earlier stops the expand before any resources are read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
					return;
				} else {
					if (null != seedPlaylist) {
						Resources res = getResources();
						
						if (null != res) {
							// The new playlist keeps the seed's id and name and copies its base
							// URL, extra info, base name and flags; tracks come from the four
							// parallel arrays.
							expander = new Playlist.PlaylistBuilder(seedPlaylist.id, seedPlaylist.name);
							if (null != expander) {				
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseUrl = seedPlaylist.baseUrl;
								expander.extraInfo = seedPlaylist.extraInfo;
								expander.baseName = seedPlaylist.baseName;
								expander.flags = seedPlaylist.flags;
								
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				
				// The builder can be cancelled from the main thread during build, and that outcome
				// wins over any playlist it returned.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, seedPlaylistId);
				} else if (null != playlist) {
					// Status becomes EXPANDED before AudioService and receivers are told, then
					// SAVING and SAVED or ERROR_SAVING if a save follows.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.notifyPlaylistExpanded(playlist);
					
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						currentPlaylist = playlist;
	
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(expandedIntent);					
					}
					
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, seedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; a null one yields ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filePath = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filePath);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	// cancel requests are handled here so they are not queued behind running work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy: the running request reads the flag
		// and loader state, and stopSelf leads to onDestroy, which cancels again.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed on and queued by IntentService; a
		// queued cancel does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
