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

/********************************************************************************
 * The PlaylistManager service loads, expands and saves Playlist objects and keeps
 * the current playlist in a static field. Results are reported with local
 * broadcasts; the service status is kept in a shared preferences file.
 *
 * Public setters and getters:
 *   createLoadIntent - create a LOAD intent for the service
 *   getStatus - get the status of this service
 *   getActionPrefix - get the action prefix for service actions/broadcasts
 *   setCurrentPlaylist - set the current cached playlist
 *   getCurrentPlaylist - get the current cached playlist
 *   isLoadingOrExpanding - is the service currently loading or expanding?
 *   isExpanding - is the service currently expanding the current playlist?
 *   isSavingOrExpanding - is the service currently saving to a file or expanding?
 *   onCreate - local method called by the system during service startup;
 *              gets the local broadcast manager for broadcasts from the service
 *   onDestroy - local method called by the system during service shutdown;
 *               cancels a running load/save or expander task
 *   onHandleIntent - processes LOAD, EXPAND and SAVE intents on the worker thread
 *   onStartCommand - called for each service start;
 *                    e.g. for controlling the service if started with a Cancel Intent
 *
 *******************************************************************************/

public class Audio271802_PlaylistManager extends IntentService {

	/**
	 * Kept static so the playlist outlives this service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist = null;                  // the current playlist, which may contain tracks
	private volatile Playlist.PlaylistLoader playlistFile;           // load the playlist from a file or save the playlist to a file
	private volatile Playlist.PlaylistBuilder playlistExpander;      // build the expanded playlist copy
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // the status of this service
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled = false;                      // set to true if a CANCEL is received during processing
	private LocalBroadcastManager broadcastManager;                  // since this Service is in the same process, use a LocalBroadcastManager


	public Audio271802_PlaylistManager() {
		super("Audio271802_PlaylistManager");
	}

	//---------------------------------------------------------
	// createLoadIntent - create a LOAD intent for the service
	//---------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename) {
		// This action string must match the LOAD check in onHandleIntent, or the intent is queued
		// but ignored.
		final Intent intent = new Intent("com.obviZo.Audio271802.PlaylistManager.action.LOAD", null, context
		  , Audio271802_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		// The cast keeps the extra a long. getLongExtra returns its default for an int extra,
		// which would bring back the 24-hour limit. A value of 0 skips the age test in
		// loadPlaylist, so the file is always used.
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);   // reload playlist even if fresh
		return(intent);
	}


	//--------------------------------------------
	// loadPlaylist - load the specified playlist
	//--------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		if ((playlistFile = new Playlist.PlaylistLoader()) == null) {
			return(null);
		}

		// Load the playlist file.

		try {
			// Taken before the load, so the time spent reading the file does not add to the
			// playlist's age.
			long nowMillis = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				return(null);
			}

			long diff = nowMillis - playlistFile.timestamp;
			// The playlist is treated as stale when loadTime lies in the future or is older than
			// the limit. Example: with a limit of 86400000 and a file loaded 90000000 ms ago, the
			// status becomes STALE and null is returned.
			if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only a fresh load builds a playlist and hands it to AudioService.
				playlist = playlistFile.create(this);
				setStatus(PlaylistStatus.FRESH);	// status == fresh if loading a fresh playlist
				AudioService.notifyPlaylistLoaded(playlist);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return(playlist);
	}


	//--------------------------------
	// getStatus
	//--------------------------------
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file and key names must match saveStatusToPrefs.
		SharedPreferences prefs = context.getSharedPreferences("com.obviZo.Audio271802.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant, so renaming a constant breaks saved values.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return(status);
	}

	//-----------------------------------------
	// getActionPrefix
	//-----------------------------------------
	public static String getActionPrefix() {
		// Extra keys use a prefix without "Audio271802", so this prefix cannot be used to build
		// them.
		return("com.obviZo.Audio271802.PlaylistManager.");
	}


	//-----------------------------------------
	// setCurrentPlaylist
	//-----------------------------------------
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	//-----------------------------------------
	// getCurrentPlaylist
	//-----------------------------------------
	static Playlist getCurrentPlaylist() {
		return(currentPlaylist);
	}


	//-----------------------------------------
	// isLoadingOrExpanding
	//-----------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	//---------------------------
	// isExpanding
	//---------------------------
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}

	//-----------------------------------------
	// isSavingOrExpanding
	//-----------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	//---------------------------
	// onCreate
	//---------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	//----------------------------------
	// onDestroy
	//	When service terminates, make
	//	sure we shut down background tasks.
	//----------------------------------
	@Override
	public void onDestroy() {

		// While the status is SAVING the loader is left running, so a file write is not cut off by
		// shutdown.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isExpanding() || !playlistExpander.isFinished())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}


	//---------------------------------------------------------------------
	// onHandleIntent - IntentService calls this method from the default
	// worker thread with the intent that started the service.
	//---------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent) {
		String action, filename;

		// A null intent changes no status and sends no broadcast.
		if (intent == null) {
			return;
		} else {
			action = intent.getAction();
		}


		//---------------------------------------------------------------------------------------------------
		// LOAD playlist (intent), broadcast action:
		//   intent extras: FILENAME, MAX_AGE_MILLISECS
		//   result: current playlist instance or status of load
		//---------------------------------------------------------------------------------------------------

		if ("com.obviZo.Audio271802.PlaylistManager.action.LOAD".equals(action)) {
			// Set first, so isLoadingOrExpanding is true for the whole load; every later path
			// overwrites it.
			setStatus(PlaylistStatus.LOADING);

			filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
			// The default of 86400000 ms is 24 h × 60 min × 60 s × 1000 ms.
			long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;

			// A null or empty filename gives ERROR_LOADING. A null name is left out of the ERROR
			// broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load and wins over a loaded playlist, which then
			// does not become current.
			if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else if (playlist != null) {

				//----------------------------------------------------------------------------------------
				// LOAD broadcast: the loaded playlist becomes the current playlist.
				//----------------------------------------------------------------------------------------

				if (playlist != null) {
					intent = new Intent();
					intent.setAction("com.obviZo.Audio271802.PlaylistManager.broadcast.PLAYLIST_LOADED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// Assigned before the broadcast so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;

					intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
					intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcastManager.sendBroadcast(intent);
				}

			} else {
				// STATUS tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				intent = new Intent();
				intent.setAction("com.obviZo.Audio271802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
				intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			}


		//------------------------------------------------------------
		// EXPAND playlist: build an expanded copy of the current
		// playlist from string array resources and broadcast it.
		//------------------------------------------------------------

		} else if ("com.obviZo.Audio271802.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// The static field is read once, so a concurrent setCurrentPlaylist cannot swap the
			// source in the middle of an expand.
			Playlist currentPlaylist = Audio271802_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before expanding so error broadcasts still carry the source playlist's id.
			String playlistId = currentPlaylist.id;


			//---------------------------------------------------------------------------------------------------------
			// EXPAND intent extras:
			//   FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, TRACK_TYPES_RES_ID - string array resource IDs
			//   FILENAME, SAVE_AFTER_EXPANDING - if the filename is non-blank, save the playlist after expanding
			//---------------------------------------------------------------------------------------------------------

			int files_res = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
			// All four extras must name existing string-array resources. A missing extra defaults
			// to 0, for which getStringArray throws Resources.NotFoundException.
			int titles_res = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
			int description_res = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int type_res = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

			filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
			// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			//------------------------------------------
			// abort if cancel was called
			//------------------------------------------

			Playlist result = null;

			// A cancel received before expanding starts stops the work before any resources are
			// read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;

			} else {
				Resources resources = getResources();
				if (resources != null) {
					// Stored in the field so onDestroy and a CANCEL in onStartCommand can reach
					// the builder.
					playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(files_res);
						String[] titles = resources.getStringArray(titles_res);
						String[] descriptions = resources.getStringArray(description_res);
						String[] types = resources.getStringArray(type_res);
						// The builder takes its metadata from the current playlist; only the
						// tracks come from the resources.
						Playlist.PlaylistBuilder expander = playlistExpander;
						expander.baseUrl = currentPlaylist.baseUrl;
						expander.extraInfo = currentPlaylist.extraInfo;
						expander.baseName = currentPlaylist.baseName;
						expander.flags = currentPlaylist.flags;
						// The arrays are passed in the order files, titles, descriptions, types.
						result = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}

			//---------------------------------------------------------------------
			// If the expander was cancelled, report the cancellation.
			//---------------------------------------------------------------------

			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);

				//-------------------------------------------------------
				// EXPANDED broadcast: the expanded playlist becomes the
				// current playlist.
				//-------------------------------------------------------

			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.notifyPlaylistExpanded(result);
				if (result != null) {
					intent = new Intent();
					intent.setAction("com.obviZo.Audio271802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, which carries only the id; receivers fetch
					// the playlist through getCurrentPlaylist.
					Audio271802_PlaylistManager.currentPlaylist = result;
					intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", result.id);
					broadcastManager.sendBroadcast(intent);
				}

				// The save runs after the EXPANDED broadcast. It moves the status on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpand) {
					savePlaylist(result, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}


		//-------------------------------------------------------------------------------------
		// SAVE playlist to filename (intent), broadcasts PLAYLIST_SAVED or ERROR:
		//   intent extras: FILENAME
		//   Status: ERROR_SAVING if the file could not be written, SAVED if successfully wrote file.
		//-------------------------------------------------------------------------------------

		} else if ("com.obviZo.Audio271802.PlaylistManager.action.SAVE".equals(action)) {
			// Saves the static current playlist. If it is null, savePlaylist reports ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME"));


		//-------------------------------------------------------------------------------------
		// CANCEL, no broadcast:
		//	  Cancels the playlist loading/expanding tasks.
		//-------------------------------------------------------------------------------------

		} else if ("com.obviZo.Audio271802.PlaylistManager.action.CANCEL".equals(action)) {
			//	do nothing here; cancelling is handled in onStartCommand
		}
	}


	//-----------------------------------------------------------------------------------------------
	// savePlaylist - save the playlist to the specified filename
	//-----------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename and an empty filename each give ERROR_SAVING without
		// touching any file.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);

			//--------------------------------------------------------------------------
			// Create a PlaylistLoader object from the playlist and save it.
			//--------------------------------------------------------------------------

			if ((playlistFile = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					playlistFile.save(this, filename);
					// SAVED is set only when save returns without an IOException.
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	//--------------------------------------
	// setStatus
	//   Update the status of the service in its status variable and shared preferences file.
	//--------------------------------------
	private void setStatus(PlaylistStatus status) {
		// The field feeds the STATUS extra of broadcasts, and the preferences serve the static
		// getters, which have no service instance.
		this.status = status;
		saveStatusToPrefs("STATUS", status);
	}


	//--------------------------------------------------------------------------------------------------------------------------------------------
	// broadcastPlaylistSaved - notify listeners that the playlist has been saved to the specified filename.
	//--------------------------------------------------------------------------------------------------------------------------------------------

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio271802.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}


	//---------------------------------
	// saveStatusToPrefs
	//---------------------------------
	private void saveStatusToPrefs(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio271802.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so the status is on disk before the broadcast that
				// follows; this runs on the worker thread.
				editor.commit();
			}
		}
	}


	//---------------------------------------------
	// broadcastError
	//---------------------------------------------
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.obviZo.Audio271802.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before calling this.
		intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}


	//---------------------------
	// onStartCommand
	//	0, START_FLAG_RETRY, START_FLAG_REDELIVERY
	//---------------------------

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at
		// once even while the worker is busy. The queued CANCEL then does nothing in
		// onHandleIntent.
		if (intent != null && "com.obviZo.Audio271802.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stops the service, which runs onDestroy.
			this.stopSelf();
		}

		// The superclass queues the intent for onHandleIntent, including CANCEL intents.
		return super.onStartCommand(intent, flags, startId);
	}
}
