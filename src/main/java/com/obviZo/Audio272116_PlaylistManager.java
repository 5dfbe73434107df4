/*
 * Loads a playlist from a file, expands the currently loaded playlist with tracks from
 * string-array resources, and saves it, running one queued intent at a time on the IntentService
 * worker thread. Each step records a status in a volatile field and in shared preferences, so
 * other components can poll it through the static helpers without binding. Results go out as local
 * broadcasts. The last loaded or expanded playlist is kept in a static field that
 * getLoadedPlaylist returns. A CANCEL intent is acted on in onStartCommand by flagging the running
 * loader or builder.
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

public class Audio272116_PlaylistManager extends IntentService {
	/**
	 * Prefix for actions and broadcast actions; with its trailing dot removed it also names the
	 * preferences file that holds the status. Extras use the separate EXTRA_PACKAGE prefix.
	 */
	private static final String PACKAGE = "com.obviZo.Audio272116.PlaylistManager.";
	private static final String EXTRA_PACKAGE = "com.obviZo.PlaylistManager.";
    /**
     * Static, so it outlives this service instance. LOAD and a successful EXPAND assign it before
     * broadcasting, so a receiver calling getLoadedPlaylist sees the new value; EXPAND and SAVE
     * read it as input.
     */
    private static Playlist loadedPlaylist;
    /**
     * The current job's builder and loader are written on the worker thread and read by
     * onStartCommand and onDestroy on the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    
    public Audio272116_PlaylistManager() {
        super("Audio272116_PlaylistManager");
    }

	/**
	 * Builds an explicit intent for this service. The max age of 0 turns off the staleness check
	 * in load; an intent without that extra gets the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(PACKAGE + "action.LOAD", null, context, Audio272116_PlaylistManager.class);
        intent.putExtra(EXTRA_PACKAGE + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
	}
	
	/**
	 * Returns a playlist only when the file was read, the load was neither cancelled nor failed,
	 * and the data is fresh enough; otherwise it returns null. NOT_FOUND, STALE or ERROR_LOADING
	 * records why, but on cancel or failure the status is left as it was. The loader is kept in
	 * the field so a cancel can reach it.
	 */
	private Playlist load(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// The clock is read before the file, so age is measured from the start of the
            	// load.
            	long now = System.currentTimeMillis();
            	loader.load(this, filename);
            	if (loader.isCancelled() || loader.hasFailed()) {
            		return null;
            	}
                long age = now - loader.timestamp; 
                // With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age exceeds
                // the limit, so the result is STALE and no playlist is created. A negative age
                // also counts as stale, and a maxAgeMillis of 0 or less skips the check.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                	setStatus(PlaylistStatus.STALE);
                } else {
	                playlist = loader.create(this);
	                setStatus(PlaylistStatus.FRESH);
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
	 * Reads the status last persisted by saveStatus, or UNKNOWN if none is stored. valueOf needs
	 * the stored text to be an enum name, which saveStatus ensures by writing name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = contextWrapper.getSharedPreferences(PACKAGE.substring(0, PACKAGE.length()-1), 0); 
    	if (settings != null && settings.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}
	
	public static String getActionPrefix() {
		return PACKAGE;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast.
	 */
	private void save(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so a CANCEL can mark it cancelled; onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the in-memory status, which the broadcasts use, in step with the persisted copy that
	 * the static helpers read.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PACKAGE + "extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus playlistStatus) {
    	SharedPreferences settings = getSharedPreferences(PACKAGE.substring(0, PACKAGE.length()-1), 0); 
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
    		if (editor != null) {
    			editor.putString(key, playlistStatus.name());
    			// commit writes synchronously, so the status is stored before any broadcast that
    			// follows.
    			editor.commit();
    		}
    	}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override public void onDestroy() {
    	// While a save runs, the loader is not cancelled, so the file write can finish; loads and
    	// unfinished expansions are cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null && (loader.isLoading() || loader.isSaving())) {
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    	}
        if (expander != null && (expander.isExpanding() || !expander.isFinished())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }
    
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if ((PACKAGE + "action.LOAD").equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	            final String filename = intent.getStringExtra(EXTRA_PACKAGE + "extra.FILENAME");
	            // The default applies only when the extra is absent.
	            final long maxAgeMillisec = intent.getLongExtra(EXTRA_PACKAGE + "extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24); // default 24 hours
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
	            }
	            final Playlist playlist = load(filename, maxAgeMillisec);
	            // Cancellation is checked after load returns, so a CANCEL that arrives mid-load
	            // produces CANCELLED_LOADING and an error broadcast rather than a loaded or
	            // not-loaded one.
	            if (cancelled || (loader != null && loader.isCancelled()) || 
	            		(expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
	            }
	            if (playlist != null) {
	            	if (playlist != null) {
		        		Intent intent2 = new Intent();
		        		intent2.setAction(PACKAGE + "broadcast.PLAYLIST_LOADED");
		        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
		                loadedPlaylist = playlist;
		        		intent2.putExtra(EXTRA_PACKAGE + "extra.FILENAME", filename);
		            	intent2.putExtra(EXTRA_PACKAGE + "extra.PLAYLIST_ID", playlist.id);
		        		broadcaster.sendBroadcast(intent2);
		            }
	            } else {
	            	// The status extra carries whatever load last set, for example STALE or
	            	// NOT_FOUND.
	            	final Intent intent2 = new Intent();
	        		intent2.setAction(PACKAGE + "broadcast.PLAYLIST_NOT_LOADED");
	        		intent2.addCategory(Intent.CATEGORY_DEFAULT);
	        		intent2.putExtra(EXTRA_PACKAGE + "extra.STATUS", status.name());
	        		intent2.putExtra(EXTRA_PACKAGE + "extra.FILENAME", filename);
	        		broadcaster.sendBroadcast(intent2);
	            }
	        } else if ((PACKAGE + "action.EXPAND").equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	final Playlist playlist = loadedPlaylist;
	        	if (playlist == null) {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
	        		return;
	        	}
	        	String id = playlist.id;
	        	Playlist expandedList = null;
	        	// All four ids default to 0, so callers must pass valid string-array ids;
	        	// getStringArray throws Resources.NotFoundException for an unknown id.
	        	int filesResId = intent.getIntExtra(EXTRA_PACKAGE + "extra.FILES_RES_ID", 0);
	        	int titlesResId = intent.getIntExtra(EXTRA_PACKAGE + "extra.TITLES_RES_ID", 0);
	        	int descriptionsResId = intent.getIntExtra(EXTRA_PACKAGE + "extra.DESCRIPTIONS_RES_ID", 0);
	        	int trackTypesResId = intent.getIntExtra(EXTRA_PACKAGE + "extra.TRACK_TYPES_RES_ID", 0);
	        	String savedFilename = intent.getStringExtra(EXTRA_PACKAGE + "extra.FILENAME");
	        	boolean saveAfterExpanding = false;
	        	// A null filename still passes this test, so the save flag is read; save then
	        	// rejects the null name with ERROR_SAVING.
	        	if (!"".equals(savedFilename)) {
	        		saveAfterExpanding = intent.getBooleanExtra(
	        				EXTRA_PACKAGE + "extra.SAVE_AFTER_EXPANDING", false);
	        	}
	        	if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
	        	} else if (playlist != null) {
	        		Resources res = getResources();
	        		if (res != null) {
	            		expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
	            		if (expander != null) {
		                	String[] files = res.getStringArray(filesResId);
		                	String[] titles = res.getStringArray(titlesResId);
		                	String[] descriptions = res.getStringArray(descriptionsResId);
		                	String[] trackTypes = res.getStringArray(trackTypesResId);
		                	// The builder takes the playlist's details; its tracks come from the
		                	// resource arrays alone, so a repeated expansion adds none twice.
		                	expander.baseUrl = playlist.baseUrl;
		            		expander.extraInfo = playlist.extraInfo;
		            		expander.baseName = playlist.baseName;
		            		expander.flags = playlist.flags;
		            		expandedList = expander.addTracks(files, titles, descriptions, trackTypes).build();
	            		}
	        		}
	        	}
	        	// A builder cancelled during expansion takes priority over a built list, so
	        	// nothing is published.
	        	if (expander != null && expander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
	            } else if (expandedList != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	AudioService.notifyPlaylistExpanded(expandedList);
	        		if (expandedList != null) {
	            		Intent intent2 = new Intent();
	            		intent2.setAction(PACKAGE + "broadcast.PLAYLIST_EXPANDED");
	            		intent2.addCategory(Intent.CATEGORY_DEFAULT);
	                    loadedPlaylist = expandedList;
	                	intent2.putExtra(EXTRA_PACKAGE + "extra.PLAYLIST_ID", expandedList.id);
	            		broadcaster.sendBroadcast(intent2);
	                }
	        		// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
	        		// ERROR_SAVING.
	        		if (saveAfterExpanding) {
	                	save(expandedList, savedFilename);
	        		}
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
	            }
	        } else if ((PACKAGE + "action.SAVE").equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist playlist = loadedPlaylist;
	        	String filename = intent.getStringExtra(EXTRA_PACKAGE + "extra.FILENAME");
	        	save(playlist, filename);
	        } else if ((PACKAGE + "action.CANCEL").equals(action)) {
	        	// handled in onStartCommand
	        }
		}
	}
	
	/**
	 * IntentService runs queued intents one by one, so a CANCEL handled only in onHandleIntent
	 * would wait behind the job it should stop. Here it acts at once on the main thread; super
	 * still queues it, and it reaches the empty branch.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((PACKAGE + "action.CANCEL").equals(intent.getAction())) {
	    		cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	        	// Stopping the service runs onDestroy, which cancels any work still marked
	        	// running.
	        	stopSelf();
	        }
		}
        return super.onStartCommand(intent, flags, startId);
    }


	/**
	 * The status extra is the value set just before each call. Filename and id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PACKAGE + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PACKAGE + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PACKAGE + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PACKAGE + "extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
