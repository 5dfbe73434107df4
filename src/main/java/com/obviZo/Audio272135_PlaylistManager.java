/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in two places: the volatile
 * status field, and private SharedPreferences, which the static readStatus helpers query from any
 * context. A load parses a file and checks its age. An expand rebuilds the loaded playlist from
 * four string-array resources, and a save writes a playlist out. The static loadedPlaylist carries
 * the result of one step into the next. Cancel intents are handled in onStartCommand, before
 * queuing, so they can flag the loader and builder while a job is still running.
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

public class Audio272135_PlaylistManager extends IntentService {
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so onStartCommand and onDestroy, which run on the main thread, can reach the
	 * job running on the worker thread; volatile makes each new instance the worker creates
	 * visible there.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Static, so it outlives a service instance; an expand intent finds a playlist here only after
	 * an earlier load or expand, or after setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Set only by a cancel intent, and nothing here resets it, so work queued later in the same
	 * instance is also reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	
	
	public Audio272135_PlaylistManager () {
		super("Audio272135_PlaylistManager"); 
	}
	
	static Playlist getLoadedPlaylist () {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist (Playlist p) {
		loadedPlaylist = p;
	}

	static Intent createLoadIntent (Context ctx, String filename) {
		// Max age 0 switches off the age check in loadPlaylist, so a readable file is accepted
		// whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio272135_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so none of them can run before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	
	}
	@Override
	public void onDestroy() {
		// Loading? Interrupt parser. Expanding? Interrupt expander.
		if (status != PlaylistStatus.SAVING && loader != null) {
			// While status is SAVING, the loader is left alone and a save runs on; otherwise a
			// loader that is loading or saving is marked cancelled.
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || !expander.isFinished()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			boolean cancel = ACTION_CANCEL.equals(action);
			if (cancel) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the default is 24h = 86,400,000 ms; createLoadIntent always sends
				// 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60L*60L*1000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist parsed = loadPlaylist(filename, maxAgeMillis);
				// loadPlaylist returns null on cancel too, so cancellation is tested first, to
				// report CANCELLED_LOADING rather than a not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (parsed != null) {
					if (parsed != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						// Each broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must
						// list that category to match.
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver calling getLoadedPlaylist sees the
						// new playlist; status stays FRESH as set by loadPlaylist.
						loadedPlaylist = parsed;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, parsed.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					return;
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
					// apart; a read that failed without an exception leaves it at LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expects a playlist already loaded by this service; report an error if there is none.
				Playlist loaded = loadedPlaylist;
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = loaded.id;
				// A missing extra leaves an id of 0, which getStringArray cannot resolve, so all
				// four resource extras must be supplied.
				final int filesId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename 	= intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist 	= (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					return;
				} else if (loaded != null) {
					Resources res = getResources();
					// The builder is assigned to the field inside the test, so a cancel can reach
					// it while addTracks runs.
					if (res != null && 
							(expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name)) != null) {
						String files[] 		= res.getStringArray(filesId);
						String titles[] 	= res.getStringArray(titlesId);
						String descrs[] 	= res.getStringArray(descrId);
						String types[] 		= res.getStringArray(typeId);
						
						// Only the tracks come from the resources; base URL, extra info, base name
						// and flags are carried over from the loaded playlist.
						expander.baseUrl	= loaded.baseUrl;
						expander.extraInfo 		= loaded.extraInfo;
						expander.baseName 		= loaded.baseName;
						expander.flags 		= loaded.flags;
						
						expanded =  expander
								.addTracks(files, titles, descrs, types)
								.build();
					}
				}
				// A cancelled build is reported as CANCELLED_EXPANDING with the old id, even if
				// build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService hears of the expanded playlist before the broadcast and before
					// loadedPlaylist is replaced.
					AudioService.notifyPlaylistExpanded(expanded);
					
					if (expanded != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the stored playlist makes a later SAVE intent write the
						// expanded version.
						loadedPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving comes after the expanded broadcast, so status moves EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (savePlaylist) {
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} 
			else 
			if (ACTION_SAVE.equals(action)) 
			{
				// A playlist already exists in the service. Just save it.
				setStatus(PlaylistStatus.SAVING);
				// A missing filename extra gives null, which savePlaylist reports as ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}  
			else 
			if (ACTION_CANCEL.equals(action)) 
			{
				// Handled in onStartCommand.
			}
		}
	}
	/**
	 * Counts EXPANDING as loading as well; these helpers read the stored status, so a value
	 * written before the process ended is still returned.
	 */
	static boolean isLoading (ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding (ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.EXPANDING;
	}
	static boolean isBusy (ContextWrapper ctx) {
		PlaylistStatus st = readStatus(ctx);
		return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
	}
	static PlaylistStatus readStatus (ContextWrapper ctx) {
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN when no status is stored; a stored value is an enum name written by
		// saveStatus.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS))
				st = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}
	private void setStatus (PlaylistStatus st) {
		this.status = st;
		saveStatus(PREF_STATUS, st);
	}
	private void saveStatus (String key, PlaylistStatus st) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, st.name());
				// commit writes synchronously on the worker thread, so readStatus elsewhere sees
				// the value once setStatus returns.
				ed.commit();
			}
		}
	}
	private Playlist loadPlaylist (final String filename, final long maxAgeMillis) {
		// Returns null when the read is cancelled, fails, is stale, or throws; status is left
		// unchanged on cancel or failure.
		Playlist parsed = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		try {
			long timeStart = now();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Reading was cancelled or failed
				return null;
			}
			// Example: file timestamp 2h old and max age 24h gives dt = 7,200,000 ms ≤ 86,400,000,
			// so it is fresh; a timestamp in the future makes dt negative and counts as stale.
			long dt = timeStart - loader.timestamp;
			if (maxAgeMillis > 0 && ((dt < 0 || dt > maxAgeMillis))) {
				// Stale
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				// Fresh
				parsed = loader.create(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.notifyPlaylistLoaded(parsed);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);	
		}
		return parsed;
	}
	
	private void savePlaylist (final Playlist p, final String filename) {
		// Each rejected or failed save sends BROADCAST_ERROR; only a completed write sends
		// BROADCAST_PLAYLIST_SAVED.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a new loader stored in the field, so a cancel or onDestroy can
		// reach the save.
		if ((loader = new Playlist.PlaylistLoader(p)) == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} 
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} 
	}

	private void broadcastPlaylistSaved (String filename) {
		Intent i = new Intent();
		i.setAction(Audio272135_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	private void broadcastError (String filename, String id) {
		Intent i = new Intent();
		i.setAction(Audio272135_PlaylistManager.BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		// Filename and id are optional extras; the status name is always sent, so callers set
		// status first.
		if (filename != null) 
			i.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(i);
	}
	private static long now () {
		return System.currentTimeMillis();
	}

	
	
	/**
	 * Actions use the class prefix, e.g. ACTION_LOAD =
	 * "com.obviZo.Audio272135.PlaylistManager.action.LOAD", while extras use the shorter extra
	 * prefix.
	 */
	public static final String ACTION_LOAD						= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND					= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL					= getActionPrefix() + "action.CANCEL";
	public static final String ACTION_SAVE						= getActionPrefix() + "action.SAVE";
	public static final String EXTRA_FILENAME 					= getExtraPrefix() + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 			= getExtraPrefix() + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID 				= getExtraPrefix() + "FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 		= getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID 		= getExtraPrefix() + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID 				= getExtraPrefix() + "TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 		= getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS 					= getExtraPrefix() + "STATUS";
	public static final String EXTRA_PLAYLIST_ID 				= getExtraPrefix() + "PLAYLIST_ID";

	
	public static final String BROADCAST_PLAYLIST_LOADED 		= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED 		= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED 	= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR 					= getActionPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED 		= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static String getActionPrefix () {
		return "com.obviZo.Audio272135.PlaylistManager.";
	}
	
	private static String getExtraPrefix () {
		return "com.obviZo.PlaylistManager.extra.";
	}
	
	/**
	 * File name and key shared by setStatus and readStatus; both must stay the same for the static
	 * queries to work.
	 */
	private static final String PREFS_NAME = "com.obviZo.Audio272135.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";


}
