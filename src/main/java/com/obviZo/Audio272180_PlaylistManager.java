/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread. Each stage is recorded as a PlaylistStatus, both in a field and in private shared
 * preferences, where the static helpers read it. A load reads a file through
 * Playlist.PlaylistLoader and, if the file is fresh enough, makes the result the static current
 * playlist. An expand rebuilds that current playlist through Playlist.PlaylistBuilder with tracks
 * from four string-array resources, and can save it afterwards; a save writes the current
 * playlist. Outcomes go out as local broadcasts, and a cancel intent is caught in onStartCommand
 * on the main thread so it can flag the job already running.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio272180_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file whose PREF_STATUS key stores the current PlaylistStatus
	 * as its enum name.
	 */
	private static final String PREFS_NAME="com.obviZo.Audio272180.PlaylistManager";
	private static final String PREF_STATUS="STATUS";
	
	/**
	 * Action strings begin with the same prefix that getActionPrefix returns; the extras keys
	 * below use a different prefix.
	 */
	private static final String ACTION_LOAD="com.obviZo.Audio272180.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND="com.obviZo.Audio272180.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE="com.obviZo.Audio272180.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL="com.obviZo.Audio272180.PlaylistManager.action.CANCEL";
	
	/**
	 * Sent only inside the process through LocalBroadcastManager; receivers tell outcomes apart by
	 * action and read the extras below.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION="com.obviZo.Audio272180.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION="com.obviZo.Audio272180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION="com.obviZo.Audio272180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION="com.obviZo.Audio272180.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION="com.obviZo.Audio272180.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME="com.obviZo.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS="com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS="com.obviZo.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID="com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID="com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID="com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it outlives a single service instance; it is set by a successful load or expand
	 * and by setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a cancel intent, and nothing here clears it, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audio272180_PlaylistManager()
	{
		super(Audio272180_PlaylistManager.class.getSimpleName());
	}
	
	/* package */ static Intent createLoadIntent(Context context, String fileName)
	{
		// A max age of 0 turns off the staleness test in loadPlaylist, whereas a load intent
		// without this extra gets one day from onHandleIntent.
		Intent intent=new Intent(ACTION_LOAD, null, context, Audio272180_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing, unreadable, stale, cancelled
	 * or failed. The failure kind is left in the status field for the caller's broadcast, but a
	 * cancel or silent failure with no exception leaves it at LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs)
	{
		Playlist result=null;
		
		loader=new Playlist.PlaylistLoader();
		if(loader!=null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration is not counted in
				// the file's age.
				long currentTime=System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long maxAge=currentTime-loader.timestamp;
					// Example: with a limit of 86,400,000 ms and a file stamped 90,000,000 ms ago,
					// 90,000,000 > 86,400,000 gives STALE and a null result; a timestamp in the
					// future gives a negative age and is also stale.
					if(maxAgeMilliSecs>0 && (maxAge<0 || maxAge>maxAgeMilliSecs))
					{
						updateStatus(PlaylistStatus.STALE);
					}
					else
					{
						result=loader.create(this);
						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the result as the
						// current playlist.
						AudioService.notifyPlaylistLoaded(result);
					}
				}
			}
			catch(FileNotFoundException fnf)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name, but updateStatus only writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs=contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs!=null && prefs.contains(PREF_STATUS))
		{
			String status=prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result=PlaylistStatus.valueOf(status);
		}
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return "com.obviZo.Audio272180.PlaylistManager.";
	}
	
	/* package */ static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist=playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty file name, otherwise it reports ERROR_SAVING; the
	 * loader field is replaced so a cancel or destroy during the write sees this saver.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if(playlist!=null && fileName!=null && !"".equals(fileName))
		{
			updateStatus(PlaylistStatus.SAVING);
			
			loader=new Playlist.PlaylistLoader(playlist);
			if(loader!=null)
			{
				try
				{
					loader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
		else
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	/**
	 * Keeps the field and the persisted copy in step; broadcastError and the not-loaded broadcast
	 * read the field, and other components read the preference.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status=status;
		putStatusPreference(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName)
	{
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs!=null)
		{
			SharedPreferences.Editor editor=prefs.edit();
			if(editor!=null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent=new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was last set, so callers must call updateStatus before this, as
		// every caller here does.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(fileName!=null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId!=null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/* package */ static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/* package */ static boolean isExpanding(ContextWrapper context)
	{
		// Only EXPANDING counts here, whereas isLoading also includes LOADING.
		boolean ret=(getStatus(context)==PlaylistStatus.EXPANDING);
		
		return ret;
	}
	
	/* package */ static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		
		boolean ret=(status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
		
		return ret;
	}
	
	/* package */ static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status=getStatus(context);
		
		// LOADING does not count as busy; only SAVING and EXPANDING do.
		boolean ret=(status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
		
		return ret;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onHandleIntent uses this for every broadcast, and onCreate always runs before any intent
		// is handled.
		broadcastManager=android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel can reach a job that is
		// blocking the worker thread.
		if(intent!=null)
		{
			String action=intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				cancelled=true;
				
				if(loader!=null)
				{
					// The loader's state is set directly; loadPlaylist and onHandleIntent check
					// isCancelled after the load call returns.
					loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(builder!=null)
				{
					builder.cancel();
				}
				
				this.stopSelf();
			}
		}
		
		// The cancel intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish and is never marked cancelled here, while any
		// unfinished builder is cancelled in every case.
		if(status!=PlaylistStatus.SAVING)
		{
			if(loader!=null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(builder!=null && (builder.isExpanding() || !builder.isFinished()))
		{
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent!=null)
		{
			final String action=intent.getAction();
            if(ACTION_LOAD.equals(action))
			{
            	updateStatus(PlaylistStatus.LOADING);
        		String fileName=intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to one day when the extra is absent; createLoadIntent always sets it to
        		// 0, which disables the age check.
        		long maxAgeMilliSecs=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (DateUtils.DAY_IN_MILLIS));
        		
    			if(fileName!=null && !"".equals(fileName))
	    		{
    				Playlist result=loadPlaylist(fileName, maxAgeMilliSecs);
    				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
    				// even if a playlist came back; builder may still hold an earlier expand's
    				// builder from this instance.
    				if(cancelled || (loader!=null && loader.isCancelled()) || (builder!=null && builder.isCancelled()))
    				{
    					updateStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(fileName, null);
    				}
	    			else if(result!=null)
					{
		            	Intent postLoadBroadcastIntent=new Intent();
		            	postLoadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
		            	postLoadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast, so a receiver that calls getCurrentPlaylist
						// gets the new playlist.
						currentPlaylist=result;
		            	postLoadBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		            	postLoadBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		            	broadcastManager.sendBroadcast(postLoadBroadcastIntent);
					}
	    			else
	    			{
	    				Intent postLoadBroadcastIntent=new Intent();
	    				postLoadBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
	    				postLoadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// The status tells receivers why nothing loaded: NOT_FOUND, ERROR_LOADING,
	    				// STALE, or LOADING after a silent failure.
	    				postLoadBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
	    				postLoadBroadcastIntent.putExtra(EXTRA_FILENAME, fileName);
	    				broadcastManager.sendBroadcast(postLoadBroadcastIntent);
	    			}
	    		}
    			else
    			{
    				updateStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(fileName, null);
    			}
			}
            else if(ACTION_EXPAND.equals(action))
            {
            	String saveToFileName=null;
            	boolean saveAfterExpand=false;
            	String resultPlaylistId=null;
            	
            	// Reads the static current playlist once into curPlaylist, so a concurrent
            	// setCurrentPlaylist cannot swap it partway through the build.
            	updateStatus(PlaylistStatus.EXPANDING);
        		Playlist result=null;
        		Playlist curPlaylist=currentPlaylist;
        		if(curPlaylist!=null)
        		{
        			resultPlaylistId=curPlaylist.id;
        			
	        		// Each id defaults to 0; Resources.getStringArray throws NotFoundException for
	        		// an id it cannot find, so callers must send all four.
	        		int filesRef=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titlesRef=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptionsRef=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int trackTypesRef=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		
	        		saveToFileName=intent.getStringExtra(EXTRA_FILENAME);
	        		if(!"".equals(saveToFileName))
	        		{
	        			// The save flag is read only when the file name is not the empty string.
	        			saveAfterExpand=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		}
	        		
	        		// A cancel that arrived before the build returns early with
	        		// CANCELLED_EXPANDING and skips the outcome handling below.
	        		if(cancelled)
	        		{
	        			updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, curPlaylist.id);
	        			return;
	        		}
	        		else
	        		{
		        		if(curPlaylist!=null)
		        		{
			        		Resources res=getResources();
			        		if(res!=null)
			        		{
				        		// The new playlist keeps the current id, name, base URL, extra
				        		// info, base name and flags, and only the tracks come from the
				        		// four parallel resource arrays.
				        		builder=new Playlist.PlaylistBuilder(curPlaylist.id, curPlaylist.name);
				        		if(builder!=null)
				        		{
				        			String[] files=res.getStringArray(filesRef);
				        			String[] titles=res.getStringArray(titlesRef);
				        			String[] descriptions=res.getStringArray(descriptionsRef);
				        			String[] trackTypes=res.getStringArray(trackTypesRef);
				        			builder.baseUrl=curPlaylist.baseUrl;
				        			builder.extraInfo=curPlaylist.extraInfo;
				        			builder.baseName=curPlaylist.baseName;
				        			builder.flags=curPlaylist.flags;
				        			result=builder.addTracks(files, titles, descriptions, trackTypes)
				        					.build();
				        		}
			        		}
		        		}
	        		}
        		
					// Builder cancellation takes precedence over a non-null result.
					if(builder!=null && builder.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, resultPlaylistId);
					}
					else if(result!=null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(result);
					    if(result!=null)
					    {
							Intent postExpandBroadcastIntent=new Intent();
							postExpandBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
							postExpandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before receivers are
							// told, and the save below uses result directly.
							currentPlaylist=result;
							postExpandBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(postExpandBroadcastIntent);
					    }
						if(saveAfterExpand)
						{
							// An empty or null target name makes savePlaylist report ERROR_SAVING.
							savePlaylist(result, saveToFileName);
						}
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, resultPlaylistId);
					}
        		}
        		else
        		{
        			// Expanding needs a current playlist from an earlier load, expand or
        			// setCurrentPlaylist.
        			updateStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		}
            }
            else if(ACTION_SAVE.equals(action))
            {
	        	// can't save a null playlist or save to a null filename
	    		updateStatus(PlaylistStatus.SAVING);
            	// Saves whatever the static current playlist is when this runs; savePlaylist sets
            	// SAVING again before writing.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if(ACTION_CANCEL.equals(action))
            {
            	// Handled in onStartCommand()
            }
        }
	}
}
