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
 * IntentService handles one intent at a time on a worker thread, so LOAD, EXPAND and SAVE never
 * overlap. CANCEL acts earlier, in onStartCommand on the main thread.
 */
public class Audio271809_PlaylistManager extends IntentService { 

	/**
	 * Current status of the service.
	 */
	private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;  
	/**
	 * Current playlist is set when it is expanded or loaded.
	 */
	private static Playlist  currentPlaylist = null;	
	/**
	 * Loader, expander and the cancelled flag are volatile because onStartCommand and onDestroy
	 * touch them from the main thread while the worker thread runs.
	 */
	private volatile Playlist.PlaylistLoader    playlistLoader;
	private volatile Playlist.PlaylistBuilder   playlistExpander;
	/**
	 * Set only by a CANCEL and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean                    cancelled;
	private LocalBroadcastManager               broadcastManager;
	/** Sets name used for this service to Audio271809_PlaylistManager. 
	 */
	public Audio271809_PlaylistManager() {
		super("Audio271809_PlaylistManager");		
	}

 
	//------------------- Constants for Intent filters                       ---------------------------------//

	/** Prefix for Intent actions and broadcasts. */
	static public  String getPackagePrefix() { return "com.obviZo.Audio271809.PlaylistManager."; }

	/** Intent action to load file at EXTRA_FILENAME. */
	static public      final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	/** Intent action to save currentPlaylist to file at EXTRA_FILENAME. */
	                   final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	/** Intent action to expand playlist currentPlaylist into a new Playlist. */
	                   final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	/** Intent action to cancel outstanding intents. When some partially successful action is cancelled, message is broadcast with ERROR intent filter. */
	static public      final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

	/** Intent extra containing filename for LOAD, SAVE, and EXPAND intents. */
	static public  final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
	/** Intent extra containing max age for LOAD intent. If playlist is older than max age, it will not be updated and PlaylistManager status is STALE. */
	static public      final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Intent extra containing Playlist ID in broadcasts. */
	static public      final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	/** Intent extra containing resource id for file names of expansion files/playlists. */
	static public      final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	/** Intent extra containing resource id for titles of expansion files/playlists. */
	static public      final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	/** Intent extra containing resource id for descriptions of expansion files/playlists. */
	static public      final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Intent extra containing resource id for track types of expansion files/playlists. */
	static public      final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Intent extra indicating whether to save the playlist after expanding. */
	static public      final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Intent extra containing status of this service in error broadcasts. */
	static public      final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
	

	/** Intent action to broadcast indicating Playlist was loaded into this object. Playlist filename in EXTRA_FILENAME. */
 	static public      final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
 	/** Intent action to broadcast indicating Playlist was saved from this object. Playlist filename in EXTRA_FILENAME. */
 	static public      final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
 	/** Intent action to broadcast indicating expansion finished. Expanded playlist ID in EXTRA_PLAYLIST_ID. */
 	static public      final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
 	/** Intent action to broadcast indicating Playlist could not be loaded. Attempted file name is in EXTRA_FILENAME. */
 	static public      final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent action to broadcast indicating there was an error loading, saving, or expanding Playlist. PlaylistManager status string is in EXTRA_STATUS. */
	static public      final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

	//------------------- Static accessors                                   ---------------------------------//

	/** Create intent to load the playlist from the given file, regardless of its age.
	 * @param context   Context used to address this service.
	 * @param filename  Name of file to load from.
	 * @return          LOAD intent for this service.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent: the class alone selects this service, so no data URI is given.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio271809_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is read
		// whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/** Get current PlaylistManager status, if available, or return UNKNOWN.
	 * @param context  Context used to get playlist manager status.
	 * @return         PlaylistStatus indicating whether this service is loading, saving, or expanding playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that saveStatus writes, so the last status outlives the
		// service instance. Mode 0 is MODE_PRIVATE.
		SharedPreferences prefs = context.getSharedPreferences("com.obviZo.Audio271809.PlaylistManager", 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String svalue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				value = PlaylistStatus.valueOf(svalue);
			}
		}
		return value;
	}
	
	/** Set current playlist to be loaded/serialized/exported.
	 * @param playlist	Playlist to be marshalled.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// currentPlaylist is static, so it is shared by every instance and still readable after
		// the service stops. The worker thread also replaces it after a LOAD or EXPAND.
		currentPlaylist = playlist;
	}
	
	/** Is this service currently expanding the playlist? 
	 * @param context  Context used to get playlist status.
	 * @return         true if playlist status from SharedPreferences is EXPANDING. */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING); 
	}
	/** Is this service currently loading the playlist? 
	 * @param context  Context used to get playlist status.
	 * @return         true if playlist status from SharedPreferences is LOADING or EXPANDING. */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus value = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING)); 
	}
	/** Is this service currently saving the playlist? 
	 * @param context  Context used to get playlist status.
	 * @return         true if playlist status from SharedPreferences is SAVING or EXPANDING. */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus value = getStatus(context);
		return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
	}
	
	/** Get current playlist. 
	 * @return         current playlist held by this service. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/** @see android.app.IntentService#onCreate() */
	@Override
	public void      onCreate()
	{
		super.onCreate();
    	// broadcastManager is set only here, and every broadcast depends on it.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/** @see android.app.IntentService onDestroy(). */
	@Override
	public void      onDestroy()
	{
		// A loader that is saving is left alone, so a save is not cut off. Only a load or read is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) { 
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isExpanding() || !playlistExpander.isFinished())) {
			 playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// ---------------- Methods overriding methods from IntentService ---------------- //

	/** Load, expand, or save the current playlist.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent) 
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		
		// IntentService may pass null here when the service is restarted after its process was
		// killed.
		if (intent == null) {
			return; 
		}
		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Max age defaults to 1 day.
			long   max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
			// Null and empty names fail before any file access. With a null name the error
			// broadcast carries no EXTRA_FILENAME.
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return; 
			}
			Playlist result = loadPlaylist(filename, max_age);
			
			// Cancellation is checked after the load returns, so a playlist that was read in full
			// is dropped and no loaded broadcast goes out.
			if (cancelled 
					|| ((playlistLoader   != null) && playlistLoader.isCancelled())
					|| ((playlistExpander != null) && playlistExpander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null)
			{
				if (result != null)
				{
					Intent intent2 = new Intent(); 
					intent2.setAction(BROADCAST_PLAYLIST_LOADED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a successful, uncancelled load.
					currentPlaylist = result;
					intent2.putExtra(EXTRA_FILENAME, filename);
					intent2.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(intent2);
				} 
			} 
			else
			{
				// Receivers tell STALE, NOT_FOUND and ERROR_LOADING apart by EXTRA_STATUS. If open
				// reported an error, the status still reads LOADING.
				Intent intent2 = new Intent();
				intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent2.addCategory(Intent.CATEGORY_DEFAULT);
				intent2.putExtra(EXTRA_STATUS,   status.name());
				intent2.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent2);
			}
 
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist during
			// expansion.
			Playlist current = currentPlaylist;
			if (current == null) { 
				// Nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING); 
				broadcastError(null, null);
				return; 
			} 
			String        id = current.id;
			
			// A missing extra gives 0, which is no valid resource id. getStringArray then throws
			// Resources.NotFoundException.
			int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int res_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int res_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			boolean save = (!("").equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist res_contents;
			
			// Cancelled?
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, current.id);
				return;
			}
			else if (current != null)
			{
				// Get resources with metadata.
				Resources resources = getResources();
				if (resources != null) {
					// Can we create a PlaylistBuilder for expansions?
					playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
					if (playlistExpander != null) {
						// Get resources for expansions.
						String[] files_array   = resources.getStringArray(res_files);
						String[] titles_array  = resources.getStringArray(res_titles);
						String[] desc_array    = resources.getStringArray(res_descriptions);
						String[] types_array = resources.getStringArray(res_track_types);

						// Expand playlist.
						playlistExpander.baseUrl = current.baseUrl;
						playlistExpander.extraInfo = current.extraInfo;
						playlistExpander.baseName = current.baseName;
						playlistExpander.flags = current.flags;
						res_contents = playlistExpander.addTracks(files_array, titles_array, desc_array, types_array).build();
					} else {
						res_contents = null;
					}
				} else {
					res_contents = null;
				}
			}
			else
			{
				res_contents = null;
			}

			// Cancellation during expansion drops any built result without a broadcast.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}
			
			if (res_contents != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, res_contents.
				AudioService.notifyPlaylistExpanded(res_contents);
				if (res_contents != null) {
					Intent intent2 = new Intent(); 
					intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = res_contents;
					intent2.putExtra(EXTRA_PLAYLIST_ID, res_contents.id);
					broadcastManager.sendBroadcast(intent2);
				} 
			
				// Saving follows the expanded broadcast, so the status moves EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (save) {
					savePlaylist(res_contents, filename);
				}
			} 
			else 
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			// Saves whatever currentPlaylist holds, whether loaded, expanded or set through
			// setCurrentPlaylist. Null gives ERROR_SAVING.
			Playlist	playlist = currentPlaylist;
			String        filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand.
		}
		
	}

	// Save playlist to the given file and broadcast the result.
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("").equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; 
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the field so onDestroy can see that a save is running.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) { 
			return;
		}
 		try {
			playlistLoader.save(this, filename);
			// The status is set before the broadcast, so receivers that call getStatus see SAVED.
			setStatus(PlaylistStatus.SAVED); 
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}					
		// Reached only after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;
	}

	/** Load a Playlist from the file with the given filename and pass it on to AudioService. 
	 * Modifies SharedPreferences field STATUS as it completes. 
	 * @param filename             Name of file to load from.
	 * @param max_age_in_milliseconds  If this is not 0, and the file is older than this, then status is set to STALE and nothing is loaded.
	 * @return 				                   Playlist loaded from file or null if this failed.
	 */
	private Playlist loadPlaylist(String filename, long max_age_in_milliseconds)
	{
		// A new loader per call starts uncancelled. It is kept in the field so onStartCommand can
		// cancel it.
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (playlistLoader == null) { 
			return result;
		}
		
		long    max_age        = 0;
		try {
			// The time is taken before open, so the age is measured from when the load started.
			long now  = System.currentTimeMillis();
			playlistLoader.load(this, filename); 
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return result;
			}
			
			// Example: with now = 10000 and lastModified = 4000, the age is 6000 ms, which is
			// STALE under a limit of 5000. A negative age, meaning a file time in the future, is
			// also STALE.
			max_age = now - playlistLoader.timestamp;
			
			if ((max_age_in_milliseconds > 0) && (max_age < 0 || max_age > max_age_in_milliseconds)) {
				setStatus(PlaylistStatus.STALE); // File ok but too old.
				return result;
			}
			result = playlistLoader.create(this);
			setStatus(PlaylistStatus.FRESH); // File read, not too old.

			// AudioService is told before the caller checks for cancellation, so it may get a
			// playlist the caller then drops.
			AudioService.notifyPlaylistLoaded(result);
 			return result;
 		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND); // File not found.
 			return result;
 		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
 			return result;
		}					
	}	
	
	private void setStatus(PlaylistStatus value) 
	{ 
		// The field serves this instance; the preference serves the static getStatus callers.
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent2 = new Intent(); 
		intent2.setAction(BROADCAST_PLAYLIST_SAVED);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		intent2.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent2);		
	}
	
	private void saveStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio271809.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit writes synchronously, so the stored status is on disk before the
				// broadcast that follows.
				editor.commit();
			}
		} 
	}
	
	/** Send broadcast about current status and input filename or id. Only one of filename and id should be specified.
	 * @param filename  File name if this is a load/save error. 
	 * @param id        ID for playlist if this is an expansion error.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent2 = new Intent(); 
		intent2.setAction(BROADCAST_ERROR);
		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		// status is read at send time, so callers must call setStatus before broadcastError.
		intent2.putExtra(EXTRA_STATUS,   status.name());
		if (filename != null) { 
			intent2.putExtra(EXTRA_FILENAME, filename); 
		}
		if (id != null) {
			intent2.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent2);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{   if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander still running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
 }
