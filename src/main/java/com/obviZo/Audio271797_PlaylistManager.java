/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. A load stores its result in the static loadedPlaylist,
 * which an expand reads and replaces and a save writes to a file. Each step records a
 * PlaylistStatus both in the status field and in private shared preferences, so the static query
 * helpers can check progress without a service instance. ACTION_CANCEL is acted on in
 * onStartCommand on the main thread, marking the running loader or builder cancelled while
 * onHandleIntent is still busy.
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

public class Audio271797_PlaylistManager extends IntentService {

	/** Prefix for use in actions and broadcasts */
	private static final String PKG = com.obviZo.Audio271797_PlaylistManager.getPrefix();
	/** Prefix for use in extras */
	private static final String EXTRA_PKG = "com.obviZo.PlaylistManager.";
	/** Name of the shared preferences holding the status */
	private static final String PREFS_NAME = "com.obviZo.Audio271797.PlaylistManager";

	/** Action to load a playlist file */
	static final String ACTION_LOAD = PKG + "action.LOAD";
	/** Action to expand the loaded playlist */
	static final String ACTION_EXPAND = PKG + "action.EXPAND";
	/** Action to save a playlist file */
	static final String ACTION_SAVE = PKG + "action.SAVE";
	/** Action to cancel the current operation */
	static final String ACTION_CANCEL = PKG + "action.CANCEL";

	/** Broadcast a successful load action */
	static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	/** Broadcast an unsuccessful load action */
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast a successful expand action */
	static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast a successful save action */
	static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";

	/** Broadcast for errors */
	static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";
	/** The status of any active load, save, or cancel action */
	static final String EXTRA_STATUS = EXTRA_PKG + "extra.STATUS";
	/** The document filename */
	static final String EXTRA_FILENAME = EXTRA_PKG + "extra.FILENAME";
	/** The playlist id */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + "extra.PLAYLIST_ID";
	/** Save the playlist after expanding it */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "extra.SAVE_AFTER_EXPANDING";
	/** Maximum age of the playlist in milliseconds for loading; 0 means don't enforce a limit */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + "extra.MAX_AGE_MILLISECS";
	/** Playlist file resource id */
	static final String EXTRA_FILES_RES_ID = EXTRA_PKG + "extra.FILES_RES_ID";
	/** Playlist titles resource id */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + "extra.TITLES_RES_ID";
	/** Playlist descriptions resource id */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "extra.DESCRIPTIONS_RES_ID";
	/** Playlist track type array resource id */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so the last loaded or expanded playlist outlives a service instance and is shared
	 * with callers through getLoadedPlaylist and setLoadedPlaylist; ACTION_EXPAND and ACTION_SAVE
	 * both fail when it is null.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Holds the last value written by setStatus; error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
	 * cancel it; volatile makes the newest task visible there.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	private volatile Playlist.PlaylistLoader fileTask;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and reset nowhere in this class, so it stays
	 * true for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast goes through it, so they stay within the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio271797_PlaylistManager() {
		super("Audio271797_PlaylistManager");
	}

	/**
	 * A max age of 0 disables the age check, unlike the one-day default onHandleIntent uses when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio271797_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return i;
	}
	
	/**
	 * Restores or creates a playlist from a file. May execute on a background thread.
	 * @param filename  The filename.
	 * @param max_age   The maximum age of the playlist; if the playlist is older, the method returns null.
	 * @return A playlist or null if it could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		// Stored in fileTask before loading so a cancel from onStartCommand can mark this loader
		// while load runs.
		fileTask = new Playlist.PlaylistLoader();
		if(fileTask != null)
		{
			Playlist pl = null;
			try {
				// The time is read before loading, so age is measured from the request start; e.g.
				// a timestamp 2 hours old gives age 7200000, accepted under the one-day default of
				// 86400000.
				long now = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled or failed load leaves pl null and the status as the caller set it,
				// LOADING in onHandleIntent.
				if(!fileTask.isCancelled() && !fileTask.hasFailed()){
					long age = now - fileTask.timestamp;
					// A max_age of 0 or less accepts any age; otherwise a negative age, from a
					// timestamp later than now, also counts as STALE.
					if(max_age <= 0 || (age >= 0 && age <= max_age))
					{
						pl = fileTask.create(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist here, before onHandleIntent checks
						// for cancellation.
						AudioService.notifyPlaylistLoaded(pl);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return pl;
		}
		return null;
	}
	
	/**
	 * Reads the status persisted by saveStatus; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		return sharedPref == null || !sharedPref.contains("STATUS")  ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	
	public static String getPrefix() {
		return "com.obviZo.Audio271797.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}
		
	/**
	 * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast,
	 * without creating a loader.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if(pl == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// A loader wrapping pl performs the write; storing it in fileTask lets ACTION_CANCEL
			// and onDestroy reach it.
			fileTask = new Playlist.PlaylistLoader(pl);
			if(fileTask != null)
				try {
					fileTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
		}
	}

	/**
	 * Updates the field and persists the name under key STATUS, so the running service and
	 * readStatus see the same state.
	 */
	private void setStatus(PlaylistStatus val){
		status = val;
		saveStatus("STATUS", val);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows a setStatus call.
	 */
	private void saveStatus(String key, PlaylistStatus val){
		SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sharedPref != null){
			SharedPreferences.Editor editor = sharedPref.edit();
			if(editor != null){
				editor.putString(key, val.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name so receivers can tell which step failed; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if(playlist_id != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These queries read the persisted status, so they reflect the last step recorded, even after
	 * the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx){
		return readStatus(ctx) ==  PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since onHandleIntent and its helpers broadcast
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is marked cancelled unless status is SAVING, so a save in progress is
		// not marked; an expanding or unfinished builder is cancelled.
		if(status != PlaylistStatus.SAVING && fileTask != null &&  (fileTask.isLoading() || fileTask.isSaving()))
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expandTask != null && (expandTask.isExpanding() || !expandTask.isFinished()))
			expandTask.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl = null;
		// IntentService delivers intents here one at a time on its worker thread, in the order
		// they were started.
		if (intent != null) {
			String action = intent.getAction();
			String filename, playlist_id;
			String[] descs, files, titles;
			String[] track_types;
			int descs_res_id, track_types_res_id, files_res_id, titles_res_id;
			Resources res;
			boolean save;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails before any file access.
				if(filename == null || "".equals(filename)){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				pl = loadPlaylist(filename, max_age);
				// Cancellation wins over a result: even a loaded playlist is dropped and
				// loadedPlaylist is left unchanged.
				if(cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if(pl != null)
				{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = pl;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
					broadcastManager.sendBroadcast(i);
				}
				else{
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status, such as STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader failed without an exception.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a loaded playlist, expansion fails at once with ERROR_EXPANDING.
				Playlist source = loadedPlaylist;
				if(source == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlist_id = source.id;
					// Each resource id defaults to 0 when its extra is absent.
					titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set to true and a filename other than empty; a null
					// filename passes here and then makes savePlaylist report ERROR_SAVING.
					save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
					
				// A cancel that arrived before the builder exists is caught here by the flag
				// alone.
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if((res = getResources()) != null)
				{
					expandTask = new Playlist.PlaylistBuilder(source.id, source.name);
					if(expandTask != null){
						titles = res.getStringArray(titles_res_id);
						descs = res.getStringArray(descs_res_id);
						files = res.getStringArray(files_res_id);
						track_types = res.getStringArray(track_types_res_id);
						// The expander takes the source playlist's details; its tracks come from
						// the resource arrays alone, so a repeated expansion adds none twice.
						expandTask.baseUrl = source.baseUrl;
						expandTask.extraInfo = source.extraInfo;
						expandTask.baseName = source.baseName;
						expandTask.flags = source.flags;
						
						pl = expandTask.addTracks(files, titles, descs, track_types).build();
					}
				}
				
				// A cancelled builder wins, then a built playlist; otherwise ERROR_EXPANDING,
				// which also covers getResources returning null.
				if(expandTask != null && expandTask.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist_id);
				}
				else if(pl != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, which replaces
					// loadedPlaylist just after.
					AudioService.notifyPlaylistExpanded(pl);
					if(pl != null){
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = pl;
						i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						broadcastManager.sendBroadcast(i);
					}
					
					// The save runs after the expand broadcast, so receivers get EXPANDED first,
					// then SAVED or an error.
					if(save)
						savePlaylist(pl, filename);
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist then sets SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				pl =  loadedPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as the intent arrives, not queued behind the current job, so
			// it can mark the running loader and builder cancelled mid-task.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(fileTask != null)
				{
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expandTask != null)
				{
					expandTask.cancel();
				}
				
				// The intent still goes to super, which queues it for onHandleIntent, where
				// ACTION_CANCEL does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
