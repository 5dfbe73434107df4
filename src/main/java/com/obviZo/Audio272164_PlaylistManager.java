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
 * Runs each queued intent one at a time on a worker thread, while onStartCommand runs on the main
 * thread. A cancel request therefore reaches the flags below while a load or expand is still in
 * progress.
 */
public class Audio272164_PlaylistManager extends IntentService {
    @Override
	public void onCreate() {
    	super.onCreate();
    	
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public int onStartCommand(Intent i, int f, int s) {    	
    	// Is it the "Cancel" intent?
    	if (i != null)   		
    		if (CANCEL_ACTION.equals(i.getAction())) {
    	    	// Never reset, so every later intent handled by this instance also sees itself as
    	    	// cancelled.
    	    	cancelled = true;
    			
    			// Cancel the loader, if it is available
    			if (loader != null)
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			
    			// Similarly for the expander
    			if (expander != null)
    				expander.cancel();
    			
    			stopSelf();
    		}
    	// Still passed on so the cancel intent is queued; onHandleIntent then ignores it.
    	return super.onStartCommand(i, f, s);
    }
    
    @Override
    public void onDestroy() {
    	// Unless the list is being saved, cancel the loader if it is still running
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	
    	// Cancel the expander if it is still running
    	if (expander != null && (expander.isExpanding() || !expander.isFinished()))
			expander.cancel();
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
            	// Load the playlist
            	setStatus(PlaylistStatus.LOADING);
				String filename = i.getStringExtra(EXTRA_FILENAME);	// Playlist
				// Without the extra a one-day limit applies. createLoadIntent passes 0 instead,
				// which turns the age check off.
				long age = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
				// If the filename is null or blank, do nothing
				if (filename != null && !"".equals(filename)) {			
					Playlist p = loadPlaylist(filename, age);	// Playlist
					
					// If the task has been cancelled there is no need to broadcast the result
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
					} else if (p != null) {
    					if (p != null) {
	        				// Create an intent, set its addCategory to DEFAULT and then broadcast it
							Intent i1 = new Intent();
							i1.setAction(BROADCAST_PLAYLISTLOADED);
							i1.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Pass the new playlist ID to anyone listening for the broadcast
							setCurrentPlaylist(p);	// Also update the current playlist
							i1.putExtra(EXTRA_FILENAME, filename);
							i1.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(i1);
						}
					} else {
	       				// Create an intent, set its addCategory to DEFAULT and then broadcast it
	       				Intent i1 = new Intent();
	       				i1.setAction(BROADCAST_PLAYLISTNOTLOADED);
	       				i1.addCategory(Intent.CATEGORY_DEFAULT);

	       				// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	       				// It stays LOADING if the loader failed while opening.
	       				i1.putExtra(EXTRA_STATUS, status.name());
	       				i1.putExtra(EXTRA_FILENAME, filename);
	       				broadcastManager.sendBroadcast(i1);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist np = null;
				
            	// Expand the playlist
            	setStatus(PlaylistStatus.EXPANDING);
				String playlistID = null;
				Playlist p = getCurrentPlaylist();	// Playlist
				
				if (p != null) {
					playlistID = p.id;
					
	            	// All four IDs must name string-array resources. A missing extra gives 0,
	            	// which getStringArray rejects with Resources.NotFoundException.
	            	int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = i.getStringExtra(EXTRA_FILENAME);			// Expanded playlist
					// A null filename passes the first test; savePlaylist then reports
					// ERROR_SAVING.
					boolean save = (!"".equals(filename)) && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Only the cancel flag is checked here. A cancel during the build shows up
					// through expander.isCancelled() below.
					if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
	        			return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
					    	// Create a playlist builder with the same ID and title of the loaded playlist
					    	expander = new Playlist.PlaylistBuilder(p.id, p.name);
							
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// Copy the default options of the loaded playlist
								Playlist.PlaylistBuilder builder = expander;
								builder.baseUrl = p.baseUrl;
								builder.extraInfo = p.extraInfo;
								builder.baseName = p.baseName;
								builder.flags = p.flags;
								
								// Perform the actual expansion and create a full playlist
								np = builder
									// Files and titles must have exactly the same number of elements
									.addTracks(files, titles, descriptions, trackTypes)
									.build();  		
							}
						}
					}
					
				    if (expander != null && expander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistID);
				    } else if (np != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	    				// Receives the expanded playlist.
	    				AudioService.notifyPlaylistExpanded(np);

						if (np != null) {
							// Create an intent, set its addCategory to DEFAULT and then broadcast it
							Intent intent = new Intent();
							intent.setAction(BROADCAST_PLAYLISTEXPANDED);
							intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Pass the new playlist ID to anyone listening for the broadcast
							p = np;
							setCurrentPlaylist(p);	// Also update the current playlist
							intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
							broadcastManager.sendBroadcast(intent);
						}

						// Save the playlist if the "Save" option has been checked
						if (save)
							savePlaylist(p, filename);
	            	} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
            	// Save the (expanded) playlist
				setStatus(PlaylistStatus.SAVING);
				String filename = i.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or a blank filename ends in ERROR_SAVING plus an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}		
	}
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread read and cancel these while
	 * the worker thread assigns them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	/**
	 * Returns null when the load is cancelled, fails, is stale, finds no file or hits an
	 * IOException. The status is set for each case except cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long ageMillis) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long time;
				// Reference time, taken before the file is opened.
				time = System.currentTimeMillis();
				loader
					.load(this, filename);
				// If the operation wasn't successful, clean up and return
				if (loader.isCancelled() || loader.hasFailed()) {
					p = null;
				} else {
					long differenceInMilliSeconds = time - loader.timestamp;
					// An ageMillis of 0 or less skips the check. With one day (86400000) and a
					// file stamped 90000000 ms earlier, the result is STALE. A timestamp in the
					// future also counts as stale.
					if (ageMillis > 0 && (differenceInMilliSeconds < 0 || differenceInMilliSeconds > ageMillis)) {
						setStatus(PlaylistStatus.STALE);
						p = null;
					} else {
		    			p = loader.create(this);
						//update status
						setStatus(PlaylistStatus.FRESH);
						
    					// Called before onHandleIntent sends the loaded broadcast.
    					AudioService.notifyPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				p = null;
			}			
		} else
			p = null;
		
		return p;
	}
	private void savePlaylist(final Playlist p, final String filename) {		
		// Should never happen but it isn't a problem as long as we broadcast the failure message
		if (p == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
	    	setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader, so onDestroy then sees this saving loader.
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify listeners that the playlist has been saved
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}			
			}
		}
	}
	
    private LocalBroadcastManager broadcastManager;
    private void broadcastPlaylistSaved(final String filename) {
		// Create an intent, set its addCategory to DEFAULT and then broadcast it
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLISTSAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);    	
    }
    private void broadcastError(final String filename, final String playlistId) {
		// Create an intent, set its addCategory to DEFAULT and then broadcast it
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Every error broadcast carries the status name, so status must be set before calling
		// this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
    }
    
	/**
	 * Actions use this prefix; extras use EXTRA_PREFIX, which differs. Receivers must use the
	 * constants, not rebuilt strings.
	 */
	private final static String PLAYLISTMANAGER_ACTION_PREFIX = "com.obviZo.Audio272164.PlaylistManager.";
	final static String ACTION_LOAD = PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD";
	final static String ACTION_SAVE = PLAYLISTMANAGER_ACTION_PREFIX + "action.SAVE";
	final static String ACTION_EXPAND = PLAYLISTMANAGER_ACTION_PREFIX + "action.EXPAND";
	public final static String CANCEL_ACTION = PLAYLISTMANAGER_ACTION_PREFIX + "action.CANCEL";
	final static String BROADCAST_PLAYLISTLOADED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLISTNOTLOADED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLISTSAVED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLISTEXPANDED = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = PLAYLISTMANAGER_ACTION_PREFIX + "broadcast.ERROR";
	
	private final static String PREFERENCES_NAME = "com.obviZo.Audio272164.PlaylistManager";
	private final static String STATUS = "STATUS";
	private final static long ONE_DAY_IN_MILLISECS = 86400000L;
	
	private final static String EXTRA_PREFIX = "com.obviZo.PlaylistManager.extra.";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Static, so it is shared by all instances and outlives the service for the life of the
	 * process.
	 */
	private static Playlist currentPlaylist;
	
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static String getActionPrefix() {
		return PLAYLISTMANAGER_ACTION_PREFIX;
	}
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in memory and persisted, so other components can query it through readStatus without a
	 * service instance.
	 */
	private void setStatus(final PlaylistStatus ns) {
		status = ns;
		saveStatus(STATUS, ns);
	}
    private void saveStatus(final String statusKey, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(statusKey, status.name());
				// commit writes synchronously; callers run on the worker thread.
				e.commit();
			}
		}
    }
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFERENCES_NAME, 0);
		if (sp != null && sp.contains(STATUS))
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;    	
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}

	static boolean isExpanding(final ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(final ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// Unlike isLoading, LOADING itself does not count as busy.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    static Intent createLoadIntent(final Context context, String filename) {
		final Intent i = 
			new Intent(
				PLAYLISTMANAGER_ACTION_PREFIX + "action.LOAD" /* Implementation */,
				null /* URI */,
				context,
				Audio272164_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// The default setting is to ignore the file expires date
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;    	
    }

	public Audio272164_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio272164_PlaylistManager");
	}
}
