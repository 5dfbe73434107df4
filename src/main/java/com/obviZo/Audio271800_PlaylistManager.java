/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeping the result in a
 * static field that every instance and caller shares. Each request's action, built from
 * getActionPrefix, picks a branch in onHandleIntent. Progress passes through setStatus into
 * SharedPreferences so the static queries can read it, and each outcome is sent as a local
 * broadcast. A load reads a file and checks its age; an expand builds a new playlist from four
 * string-array resources on top of the current one and can then save it; a save writes the current
 * playlist. A cancel arrives on the UI thread through onStartCommand, which marks the running
 * loader or expander, and the worker checks them after its work.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Class PlaylistManager.
 */
public class Audio271800_PlaylistManager extends IntentService {
	
	
	
	/** The current playlist. */
	static private Playlist currentPlaylist;
	
	
	
	/** The broadcaster. */
	private LocalBroadcastManager broadcaster;
	
	/** The loader. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The expander. */
	private volatile Playlist.PlaylistBuilder expander;
	
	/** The cancelled. */
	private volatile boolean cancelled;
	
	
	
	/**
	 * Instantiates a new playlist manager.
	 */
	public Audio271800_PlaylistManager() { 
		// IntentService uses this name for its worker thread.
		super("Audio271800_PlaylistManager"); 
	}
	
	/**
	 * Make load intent.
	 *
	 * @param context the context
	 * @param filename the filename
	 * @return the intent
	 */
	static Intent makeLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio271800_PlaylistManager.class);
		// The action must match the LOAD comparison in onHandleIntent exactly, so both build it
		// from the same prefix and suffix.
		intent.setAction(getActionPrefix() + "action.LOAD");
		
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which applies only
		// when the value is above 0; the one-day default in onHandleIntent is used only when this
		// extra is absent.
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	
	
	
	
	/**
	 * Load playlist.
	 *
	 * @param filename the filename
	 * @param maxAgeMillis the max age millis
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a volatile field so onStartCommand and onDestroy, on other threads, can mark
		// this load cancelled.
		loader = new Playlist.PlaylistLoader();
		
		if(loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled or failed load returns null and leaves the status at LOADING;
				// onHandleIntent then reports either the cancel or a not-loaded broadcast.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// For example, with a maximum age of 86,400,000 and a timestamp 90,000,000 ms
					// before now, the age exceeds the limit, so the result is STALE and null; a
					// timestamp later than now gives a negative age and is stale too.
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.create(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Non-null only when the status was set to FRESH.
		return(playlist);
	}
	
	
	
	
	
	
	/**
	 * Save playlist.
	 *
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null filename is still passed to broadcastError, which then leaves the filename extra
		// out.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means a cancel or onDestroy now targets this save rather
			// than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	
	
	
	/**
	 * Gets the status.
	 *
	 * @param context the context
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The same preferences file that saveStatus writes, so any component can read the worker's
		// status.
		SharedPreferences prefs = context.getSharedPreferences("com.obviZo.Audio271800.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) {
			// valueOf needs the stored text to be a constant name; saveStatus writes only
			// status.name(), which meets that.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return(status);
	}
	
	
	
	
	
	/**
	 * Sets the status.
	 *
	 * @param newStatus the new status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds the STATUS extra in broadcasts and the check in onDestroy; the saved
		// copy serves the static queries.
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Each new service instance starts at UNKNOWN, while the saved status keeps the last value
	 * written.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	
	
	
	/**
	 * Sets the current playlist.
	 *
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later EXPAND and SAVE requests start from.
		currentPlaylist = playlist;
	}
	
	
	
	
	
	/**
	 * Save status.
	 *
	 * @param key the key
	 * @param status the status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio271800.PlaylistManager", Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes at once, so a status read right after setStatus returns sees the
				// new value.
				prefsEditor.commit();
			}
		}
	}
	
	
	
	
	
	
	
	/**
	 * Broadcast error.
	 *
	 * @param filename the filename
	 * @param playlistId the playlist id
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
		
		if(filename != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		}
		
		if(playlistId != null) {
			intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		// Relies on broadcaster having been set in onCreate.
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	
	
	/**
	 * Broadcast playlist saved.
	 *
	 * @param filename the filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	
	
	
	
	
	/**
	 * Gets the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		Playlist playlist = currentPlaylist;
		return(playlist);
	}
	
	
	
	
	
	
	/**
	 * Checks if is expanding.
	 *
	 * @param context the context
	 * @return true, if is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	
	/**
	 * Checks if is loading or expanding.
	 *
	 * @param context the context
	 * @return true, if is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	
	
	/**
	 * Checks if is saving or expanding.
	 *
	 * @param context the context
	 * @return true, if is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	
	
	
	
	/**
	 * Gets the action prefix.
	 *
	 * @return the action prefix
	 */
	static public String getActionPrefix() {
		// Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
		// broadcast.ERROR.
		return("com.obviZo.Audio271800.PlaylistManager.");
	}
	
	
	
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since each broadcast method uses it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; any other running
		// load or save is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// Cancels any expander that is still expanding or has not finished.
		if(expander != null && (expander.isExpanding() || !expander.isFinished())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	
	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override 
	protected void onHandleIntent(Intent intent) {
		// this method runs in the background thread
		
		if(intent != null) {
			final String action = intent.getAction();
			
			// Each request sets its own starting status first, so the saved status shows which job
			// is running.
			if((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				Playlist newPlaylist = null;
				final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				// Defaults to one day only when the extra is missing; makeLoadIntent always sets
				// 0.
				final long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after loading, so a cancel that arrives during the load reports
					// CANCELLED_LOADING even when loadPlaylist already built the playlist and
					// notified AudioService.
					if(this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(newPlaylist == null) {
						// The STATUS extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or
						// an unfinished LOADING apart.
						Intent svcIntent = new Intent();
						svcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
						svcIntent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
						svcIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(svcIntent);
					} else {
						if(newPlaylist != null) {
							Intent svcIntent = new Intent();
							svcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load.
							currentPlaylist = newPlaylist;
							svcIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
							svcIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcaster.sendBroadcast(svcIntent);
						}
					}
				}
			} else if((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local snapshot, so a later change to the static field does not affect this
				// expansion.
				Playlist oldPlaylist = currentPlaylist;
				
				if(oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;
					
					int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0); 
					int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0); 
					int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveAfterExpandingFilename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
					// Saving needs the flag and a filename other than the empty string; a null
					// filename passes this test, but savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(saveAfterExpandingFilename) && intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A cancel that arrived before building starts ends the request early without
					// touching the current playlist.
					if(this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if(oldPlaylist != null) {
						Resources r = getResources();
						
						if(r != null) {
							// Stored in the volatile field so a cancel from the UI thread can
							// reach it while tracks are being added.
							expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							
							if(expander != null) {
								
								String[] resFiles = r.getStringArray(filesResId); 
								String[] resTitles = r.getStringArray(titlesResId); 
								String[] resDescriptions = r.getStringArray(descriptionsResId); 
								String[] resTrackTypes = r.getStringArray(trackTypesResId); 
								
								// Copies the old playlist's settings so the expanded playlist
								// keeps them.
								expander.baseUrl = oldPlaylist.baseUrl;
								expander.extraInfo = oldPlaylist.extraInfo;
								expander.baseName = oldPlaylist.baseName;
								expander.flags = oldPlaylist.flags;
								
								expandedPlaylist = expander.addTracks(resFiles, resTitles,  resDescriptions, resTrackTypes).build();
							}
						}
					}
					
					// A cancel takes precedence over any playlist that was built.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.notifyPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null) {
								Intent svcIntent = new Intent();
								svcIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								svcIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(svcIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and then SAVED or ERROR_SAVING.
							if(saveAfterExpanding) savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored; with none, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlistToSave = currentPlaylist;
				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				savePlaylist(playlistToSave, filename);
			} else if((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}
	
	
	
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// this method runs in the UI thread
		
		if(
			intent != null && 
			(getActionPrefix() + "action.CANCEL").equals(intent.getAction())
		) {
			// Runs on the UI thread while the worker may be busy, so the flag and the marks reach
			// the running job instead of waiting in the queue.
			cancelled = true;
			
			if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(expander != null) expander.cancel();
			
			stopSelf();
		}
		
		// The CANCEL intent is still queued by the superclass, and the worker then does nothing
		// with it.
		return(super.onStartCommand(intent, flags, startId));
	}
	
	
	
	
	
}
