/*
 * Runs playlist work as an IntentService: onHandleIntent takes load, expand and save requests one
 * at a time on a worker thread, while onStartCommand acts on cancel requests on the main thread by
 * flagging the running loader or builder. Each status change goes through setStatus, which keeps
 * it in a field and also writes it to shared preferences, so the static helpers such as readStatus
 * and isLoadingOrExpanding can query it from other components. Results go out as local broadcasts,
 * and AudioService is told of loaded and expanded playlists. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which expand and save read, so those only have input after a
 * successful load or a setCurrentPlaylist call.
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

public class Audio272182_PlaylistManager
extends IntentService
{
    /**
     * Shared by the request actions and the broadcast actions; getActionPrefix hands it to other
     * classes.
     */
    private static final String INTENT_ACTION_PREFIX = 
    	"com.obviZo.Audio272182.PlaylistManager.";
    
    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    
    private static final String BROADCAST_PLAYLIST_LOADED = INTENT_ACTION_PREFIX + 
    	"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_ACTION_PREFIX + 
    	"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = INTENT_ACTION_PREFIX + 
    	"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_ACTION_PREFIX + 
    	"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	
    /**
     * Extras use their own prefix; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are read
     * from requests or written into broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.obviZo.PlaylistManager.extra.";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
    /**
     * Holds only the PREFS_STATUS key, stored as PlaylistStatus.name() so readStatus can turn it
     * back with valueOf.
     */
    private static final String PREFS =
    	"com.obviZo.Audio272182.PlaylistManager";
    
    private static final String PREFS_STATUS = "STATUS";
    
	/**
	 * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; replaced after a successful load or expand, read by expand and save.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and these fields are read and written from both.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader playlistFile = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set by a cancel request in onStartCommand and checked by the load and expand paths in
	 * onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Audio272182_PlaylistManager() {
		super("Audio272182_PlaylistManager");
	}
	
    /**
     * Creates an intent that loads a playlist from a local file, whatever its age
     * 
     * @param context
     * @param filename
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// A maximum age of 0 disables the age check in loadPlaylist; a load intent without this
    	// extra gets a 24-hour limit instead (see onHandleIntent).
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    		Audio272182_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * Loads a playlist from a local file, unless it is older than the given
     * maximum age (a maximum age of zero or less means no limit)
     * 
     * @param filename
     * @param maxAgeMilliSeconds
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
    	Playlist playlist = null;
    	
    	// Kept in the field before loading starts so onStartCommand or onDestroy can cancel it
    	// mid-load.
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
        	try {        		
        		// Taken before the load so the age is measured from when the request began.
        		long now = System.currentTimeMillis();
        		
        		playlistFile.load(this, filename);
            	
        		// On a cancelled or failed load no status is set here and null is returned;
        		// onHandleIntent then checks the cancel flags.
        		if ((!playlistFile.isCancelled()) && 
        			(!playlistFile.hasFailed())) {
	            	long age = now - playlistFile.timestamp;
	            	
	            	// Example: limit 86,400,000 ms and a file stamped 90,000,000 ms ago gives
	            	// STALE and null. A negative age (timestamp in the future) is also STALE
	            	// unless the limit is zero or less.
	            	if (((maxAgeMilliSeconds <= 0) || ((age >= 0) && (age <= maxAgeMilliSeconds)))) {
	            		playlist = playlistFile.create(this);
	            		
	            		setStatus(PlaylistStatus.FRESH);
	            		
	            		// AudioService hears of the playlist before onHandleIntent stores it and
	            		// broadcasts.
	            		AudioService.notifyPlaylistLoaded(playlist);
	            	} else 
	            		setStatus(PlaylistStatus.STALE);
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
     * Reads the persisted status, so it reports the last value written even when no service
     * instance is running; UNKNOWN if the key was never written. A stored name that matches no
     * constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	    	
		if ((prefs != null) && (prefs.contains(PREFS_STATUS))) 
			status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, 
				PlaylistStatus.UNKNOWN.name()));
		
		return status;
    }

    public static String getActionPrefix() {
    	return INTENT_ACTION_PREFIX;
    }

    /**
     * Lets other code supply the playlist that expand and save work on without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Null or empty inputs end as ERROR_SAVING plus an error broadcast; the filename, if not null,
     * rides along in it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist == null) || (filename == null) || ("".equals(filename))) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		
    		broadcastError(filename, null);
    		
    		return;
    	}

    	// onHandleIntent already sets SAVING for ACTION_SAVE, but the expand-then-save path
    	// arrives here from EXPANDED.
    	setStatus(PlaylistStatus.SAVING);
    	
    	// Kept in the field so a cancel request or onDestroy can reach the writer.
    	playlistFile = new Playlist.PlaylistLoader(playlist);
    	if (playlistFile == null) 
    		return;

    	try {
    		playlistFile.save(this, filename);

    		setStatus(PlaylistStatus.SAVED);
    		
    		broadcastPlaylistSaved(filename);
    	} catch (IOException e) {
    		e.printStackTrace();

    		setStatus(PlaylistStatus.ERROR_SAVING);
        	
        	broadcastError(filename, null);
    	}
    }
    
    /**
     * The field feeds the status extra of this instance's broadcasts; the preference copy feeds
     * readStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
        saveStatus(PREFS_STATUS, status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent notify = new Intent();
    	
    	notify.setAction(BROADCAST_PLAYLIST_SAVED);
    	notify.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	notify.putExtra(EXTRA_FILENAME, filename);
    	
    	broadcastManager.sendBroadcast(notify);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
			
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
    }
    
    /**
     * Carries the current status name so receivers can tell which failure occurred; callers set
     * the status first. Filename and playlist ID are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
    	Intent errorNotify = new Intent();
    	
    	errorNotify.setAction(BROADCAST_ERROR);
    	errorNotify.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	errorNotify.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null) 
    		errorNotify.putExtra(EXTRA_FILENAME, filename);
    	if (playlistID != null) 
    		errorNotify.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    	
    	broadcastManager.sendBroadcast(errorNotify);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * These helpers, like readStatus, go by the persisted status, not by any live service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	
    	return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Obtained here so it exists before any intent is handled; all results are sent through
    	// this in-app broadcast manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running save is left to finish
    	if (status != PlaylistStatus.SAVING) {
	    	// The loader is cancelled by setting its state field directly, as onStartCommand also
	    	// does.
	    	if ((playlistFile != null) && ((playlistFile.isLoading()) || (playlistFile.isSaving()))) {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    	}
    	}
    	
    	// The builder is cancelled if it is still expanding or has not finished.
    	if ((playlistExpander != null) && ((playlistExpander.isExpanding()) || (!playlistExpander.isFinished()))) {
    		playlistExpander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one after another, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename check, so isLoadingOrExpanding is true
            	// for the whole load.
            	setStatus(PlaylistStatus.LOADING);

            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
            	
            	if ((filename != null) && (!"".equals(filename))) {
            		Playlist playlist = loadPlaylist(filename, maxAge);   
            		
            		// A cancel flagged from onStartCommand during the load wins over any result
            		// and is reported as CANCELLED_LOADING.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			
            			broadcastError(filename, null);
            		} else {
            			// Also honours the loader's or builder's own cancelled state, which
            			// onStartCommand or onDestroy may have set.
            			if (((playlistFile != null) && (playlistFile.isCancelled())) || 
            			    ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                			setStatus(PlaylistStatus.CANCELLED_LOADING);
                			
                			broadcastError(filename, null);
            			} else {
	            			if (playlist != null) {
	            				if (playlist != null) {
	                    	    	Intent loadedNotify = new Intent();
	                    	    	
	                    	    	loadedNotify.setAction(BROADCAST_PLAYLIST_LOADED);
	                    	    	loadedNotify.addCategory(Intent.CATEGORY_DEFAULT);
	                    	    	
	                    	    	// Stored before broadcasting so a receiver calling
	                    	    	// getCurrentPlaylist sees the new playlist.
	                    	    	currentPlaylist = playlist;
	                    	    	
	                    	    	loadedNotify.putExtra(EXTRA_FILENAME, filename);
	                    	    	loadedNotify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    	    	
	                    	    	broadcastManager.sendBroadcast(loadedNotify);
	            				}
	            			} else {
	                        	// A null playlist without a cancel covers stale, missing,
	                        	// unreadable or failed loads; the status extra tells which.
	                        	Intent errorNotify = new Intent();
	                        	
	                        	errorNotify.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        	errorNotify.addCategory(Intent.CATEGORY_DEFAULT);
	                        	
	                        	errorNotify.putExtra(EXTRA_STATUS, status.name());
	                        	
	                        	errorNotify.putExtra(EXTRA_FILENAME, filename);
	                        	
	                        	broadcastManager.sendBroadcast(errorNotify);
	            			}
            			}
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		
                	broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	Playlist playlist = null;
            	Playlist expandedPlaylist = null;
            	
            	// Expansion works on currentPlaylist; with none, the result is ERROR_EXPANDING and
            	// an error broadcast with no ID.
            	if ((playlist = currentPlaylist) != null) {
            		String playlistID = playlist.id;
            		
            		// Each extra names a string-array resource; the four arrays are passed
            		// together to addTracks.
            		int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	
                	boolean expanded = false;
                	String filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename also passes the empty test; savePlaylist then rejects it
                	// with ERROR_SAVING.
                	boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(
                		EXTRA_SAVE_AFTER_EXPANDING, false)));
                	
                	// A cancel that arrives before building returns at once without touching the
                	// builder.
                	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
            			broadcastError(null, playlist.id);
            			return;
                	} else if (playlist != null) {
                		Resources resources = getResources();
                		
                		if (resources != null) {
			                // Kept in the field so onStartCommand or onDestroy can cancel it
			                // during addTracks or build.
			                this.playlistExpander = new Playlist.PlaylistBuilder(
			            		playlist.id, playlist.name);
			                if (this.playlistExpander != null) {
	            				String[] files = resources.getStringArray(filesResID);
	            				String[] titles = resources.getStringArray(titlesResID);
	            				String[] descriptions = resources.getStringArray(descriptionsResID);
	            				String[] trackTypes = resources.getStringArray(trackTypesResID);
	                			
			                	// The base settings are copied from the current playlist to the
			                	// builder.
			                	this.playlistExpander.baseUrl = playlist.baseUrl;
			                	this.playlistExpander.extraInfo = playlist.extraInfo;
			                	this.playlistExpander.baseName = playlist.baseName;
			                	
			                	this.playlistExpander.flags = playlist.flags;
		                		
		                		expandedPlaylist = this.playlistExpander.addTracks(files, 
		                			titles, descriptions, trackTypes).build();
		                		
		                		if (expandedPlaylist != null) 
		                			expanded = true;
			                }
                		}
                	}
                	
            		// The builder's cancel state is checked first, so a cancel wins even if build
            		// returned a playlist.
            		if (((playlistExpander != null) && (playlistExpander.isCancelled()))) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			
            			broadcastError(null, playlistID);
            		} else if (expanded) {
            			setStatus(PlaylistStatus.EXPANDED);
            			
            			// AudioService is told before the broadcast goes out and before
            			// currentPlaylist is replaced.
            			AudioService.notifyPlaylistExpanded(expandedPlaylist);
            			
            			if (expandedPlaylist != null) {
	                    	    	Intent expandedNotify = new Intent();
	                    	    	
	                    	    	expandedNotify.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                    	    	expandedNotify.addCategory(Intent.CATEGORY_DEFAULT);
	                    	    	
	                    	    	// Replacing the current playlist means a later save or expand
	                    	    	// uses the expanded one.
	                    	    	currentPlaylist = expandedPlaylist;
	                    	    	
	                    	    	expandedNotify.putExtra(EXTRA_PLAYLIST_ID, 
	                    	    		expandedPlaylist.id);
	                    	    	
	                    	    	broadcastManager.sendBroadcast(expandedNotify);
            			}
                        
            			// The save runs on the same worker thread and sets its own status and
            			// broadcast, replacing EXPANDED.
            			if (saveAfterExpanding) {
                           	savePlaylist(expandedPlaylist, filename);
            			}
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
            			
            			broadcastError(null, playlistID);
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	// With no current playlist or an empty filename, savePlaylist ends as
            	// ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running job instead of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
        	cancelled = true;
        	
        	if (playlistFile != null) 
        		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	
        	if (playlistExpander != null) 
        		playlistExpander.cancel();
        	
        	stopSelf();
        }
        
    	// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
