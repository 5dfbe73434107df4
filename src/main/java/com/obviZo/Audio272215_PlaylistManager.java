/*
 * Runs playlist jobs one intent at a time on a worker thread. LOAD reads a playlist file with
 * PlaylistLoader and checks its age. EXPAND rebuilds the static current playlist from four
 * string-array resources with PlaylistBuilder and can then save it. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static getStatus and isBusy helpers can read progress from other
 * components, and each outcome goes out as a local broadcast. A CANCEL intent is acted on in
 * onStartCommand as soon as it arrives, flagging the loader or builder that the worker thread is
 * using.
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

public class Audio272215_PlaylistManager extends IntentService
{

 /**
  * Static, so it is shared by every caller and outlives each service instance. A successful LOAD
  * or EXPAND replaces it, and EXPAND and SAVE read it. It stays null until a load succeeds or
  * setCurrentPlaylist is called.
  */
 private static Playlist currentPlaylist;

 /**
  * Volatile because the worker thread writes it, while onDestroy reads it on the main thread;
  * broadcasts also copy its name as their STATUS extra.
  */
 private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

 /**
  * Volatile, as are builder and cancelled, because onStartCommand and onDestroy change these from
  * the main thread while onHandleIntent is still using them.
  */
 private volatile Playlist.PlaylistLoader loader;

 private volatile Playlist.PlaylistBuilder builder;

 /**
  * Set only by a CANCEL intent and never cleared, so every later job handled by this instance is
  * treated as cancelled.
  */
 private volatile boolean cancelled;

 private LocalBroadcastManager broadcastManager;

 public Audio272215_PlaylistManager()
 {
  super("Audio272215_PlaylistManager");
 }

 /**
  * Reads the status persisted by saveStatus, returning UNKNOWN when the preferences or the STATUS
  * key are absent.
  */
 static PlaylistStatus getStatus(ContextWrapper contextWrapper)
 {
  SharedPreferences prefs;

  PlaylistStatus status=PlaylistStatus.UNKNOWN;
  String statusString;

  prefs=contextWrapper.getSharedPreferences("com.obviZo.Audio272215.PlaylistManager", Context.MODE_PRIVATE);

  if( prefs != null )
  {
   if( prefs.contains("STATUS") )
   {
    statusString=prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    status=PlaylistStatus.valueOf(statusString);
   }
  }

  return status;
 }

 static Playlist getCurrentPlaylist()
 {
  return currentPlaylist;
 }

 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist=playlist;
 }

 /**
  * Actions and broadcasts use this prefix, but extras use the shorter
  * "com.obviZo.PlaylistManager." prefix, so receivers must build their extra keys from that one.
  */
 public static String getActionPrefix()
 {
  final String actionPrefix="com.obviZo.Audio272215.PlaylistManager.";
  return actionPrefix;
 }

 /**
  * Builds an explicit LOAD intent whose max age is 0, so the file is accepted however old it is;
  * an intent without this extra gets the 24-hour default in onHandleIntent.
  */
 static Intent createLoadIntent(Context context, String playlistFileName)
 {
  Intent intent;
  final String actionPrefix="com.obviZo.Audio272215.PlaylistManager.";
  final String extraPrefix="com.obviZo.PlaylistManager.";

  intent=new Intent(actionPrefix + "action.LOAD", null, context, Audio272215_PlaylistManager.class);
  intent.putExtra(extraPrefix + "extra.FILENAME", playlistFileName);
  intent.putExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 0L); /* Zero disables the age check */

  return intent;
 }

 /**
  * On success it sets SAVED and broadcasts the file name. A null playlist, a null or empty name,
  * or an IOException all fall through to ERROR_SAVING and an error broadcast.
  */
 private void savePlaylist(Playlist playlist, String playlistFileName)
 {
  if( (playlist != null) && (playlistFileName != null) && (!"".equals(playlistFileName)) )
  {
   setStatus(PlaylistStatus.SAVING); /* Update the status in the shared preferences */

   // Stored in the field so that a CANCEL can mark it; onDestroy leaves it alone while the status
   // is SAVING.
   loader=new Playlist.PlaylistLoader(playlist);

   if( loader != null )
   {
    try
    {
     loader.save(this, playlistFileName);
     setStatus(PlaylistStatus.SAVED); /* Update the status in the shared preferences */
     broadcastSaved(playlistFileName);
     return;
    }
    catch(IOException e)
    {
     e.printStackTrace();
    }
   }
   else
   {
    return;
   }
  }

  /* If this line is reached, the arguments were invalid, or an IOException occurred */

  /* Record the status in the SharedPreferences */
  setStatus(PlaylistStatus.ERROR_SAVING);
  broadcastError(playlistFileName, null);

 }

 /**
  * Returns the created playlist only when the load neither fails nor is cancelled and the file is
  * young enough; otherwise it returns null. A failure or cancel that throws no exception leaves
  * the status at LOADING.
  */
 private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs)
 {
  Playlist playlist=null;
  PlaylistStatus errorStatus=null;
  long now;
  long ageMillisecs;

  loader=new Playlist.PlaylistLoader();

  if( loader != null )
  {
   try
   {
    // Taken before the load, so the time spent loading does not count toward the file's age.
    now=System.currentTimeMillis();

    loader.load(this, playlistFileName);

    if( (!loader.isCancelled()) && (!loader.hasFailed()) )
    {
     ageMillisecs=now-loader.timestamp;

     // A max age of 0 or less accepts any age. Otherwise, with a max of 86,400,000 and a timestamp
     // 90,000,000 ms before now, the age exceeds the max and the result is STALE; a timestamp
     // later than now gives a negative age, which is also STALE.
     if( (maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs)) )
     {
      playlist=loader.create(this);
      setStatus(PlaylistStatus.FRESH);  /* This will also update the status in the shared preferences */
      // AudioService hears of the playlist before onHandleIntent broadcasts PLAYLIST_LOADED.
      AudioService.notifyPlaylistLoaded(playlist);
     }
     else
     {
      setStatus(PlaylistStatus.STALE);
     }
    }
   }
   catch(FileNotFoundException e2)
   {
    // Caught ahead of IOException because FileNotFoundException is a subclass of it.
    errorStatus=PlaylistStatus.NOT_FOUND;
   }
   catch(IOException e3)
   {
    e3.printStackTrace();
    errorStatus=PlaylistStatus.ERROR_LOADING;
   }

   if( errorStatus != null )
   {
    /* Record the status in the SharedPreferences */
    setStatus(errorStatus);
   }

  }

  return playlist;
 }

 private void setStatus(PlaylistStatus status)
 {
  this.status=status;

  /* Save the status in the shared preferences */

  saveStatus("STATUS", status);
 }

 private void saveStatus(String key, PlaylistStatus status)
 {
  SharedPreferences prefs;
  SharedPreferences.Editor editor;

  prefs=getSharedPreferences("com.obviZo.Audio272215.PlaylistManager", Context.MODE_PRIVATE);

  if( prefs != null )
  {
   editor=prefs.edit();

   if( editor != null )
   {
    editor.putString(key, status.name());
    // commit writes synchronously, so getStatus in another component sees the new value as soon as
    // this returns; blocking is acceptable here because the caller is the worker thread.
    editor.commit();
   }
  }
 }

 @Override
 public void onCreate()
 {
  super.onCreate();

  // Created before any intent is handled, because every broadcast method relies on it.
  broadcastManager=LocalBroadcastManager.getInstance(this);
 }

 @Override
 public int onStartCommand(Intent intent, int flags, int startId)
 {
  // Runs on the main thread while onHandleIntent may be busy on the worker thread, so cancellation
  // takes effect mid-job rather than waiting in the queue.
  if( (intent != null) && ("com.obviZo.Audio272215.PlaylistManager.action.CANCEL".equals(intent.getAction())) )
  {
   cancelled=true;

   if(loader != null)
   {
    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }

   if(builder != null)
   {
    builder.cancel();
   }

   stopSelf();
  }

  // The CANCEL intent is still queued here, and onHandleIntent later treats it as a no-op.
  return super.onStartCommand(intent, flags, startId);
 }

 @Override
 public void onDestroy()
 {
  // A save in progress is left to finish, while a load, or a save by the loader under any other
  // status, is marked cancelled.
  if( (status != PlaylistStatus.SAVING) && (loader != null) )
  {
   if( (loader.isLoading()) || (loader.isSaving()) )
   {
    loader.state=Playlist.PlaylistLoader.LoaderState.CANCELLED;
   }
  }

  if( (builder != null) && (builder.isExpanding() || !builder.isFinished()) )
  {
   builder.cancel();
  }

  super.onDestroy();
 }

 private void broadcastSaved(String filename)
 {
  Intent intent;

  final String actionPrefix="com.obviZo.Audio272215.PlaylistManager.";
  final String extraPrefix="com.obviZo.PlaylistManager.";

  intent=new Intent();
  intent.setAction(actionPrefix + "broadcast.PLAYLIST_SAVED");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(extraPrefix + "extra.FILENAME", filename);

  broadcastManager.sendBroadcast(intent);

  return;
 }

 /**
  * Sends the current status name, so callers must call setStatus before this. The file name and
  * playlist ID are added only when they are non-null.
  */
 private void broadcastError(String filename, String playlistID)
 {
  Intent intent;

  final String actionPrefix="com.obviZo.Audio272215.PlaylistManager.";
  final String extraPrefix="com.obviZo.PlaylistManager.";

  intent=new Intent();
  intent.setAction(actionPrefix + "broadcast.ERROR");
  intent.addCategory(Intent.CATEGORY_DEFAULT);
  intent.putExtra(extraPrefix + "extra.STATUS", this.status.name());

  if( filename != null )
  {
   intent.putExtra(extraPrefix + "extra.FILENAME", filename);
  }

  if( playlistID != null )
  {
   intent.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlistID);
  }

  broadcastManager.sendBroadcast(intent);

  return;
 }

 static boolean isBusyLoading(ContextWrapper contextWrapper)
 {
  PlaylistStatus status;

  boolean isBusy=false;

  status=getStatus(contextWrapper);

  // EXPANDING counts as busy here and in isBusySaving, because an expand can end in a save.
  if( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) )
  {
   isBusy=true;
  }

  return isBusy;
 }

 static boolean isBusySaving(ContextWrapper contextWrapper)
 {
  PlaylistStatus status;

  boolean isBusy=false;

  status=getStatus(contextWrapper);

  if( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) )
  {
   isBusy=true;
  }

  return isBusy;
 }

 static boolean isExpanding(ContextWrapper contextWrapper)
 {
  PlaylistStatus status=getStatus(contextWrapper);

  return (status == PlaylistStatus.EXPANDING);
 }

 /**
  * Called on the worker thread for one queued intent at a time; statics and fields persist between
  * intents.
  */
 @Override
 protected void onHandleIntent(Intent intent)
 {
  Playlist playlist;
  String filename;
  String playlistID=null;

  Intent broadcast;

  Playlist currentPlaylist;

  int filesResID, titlesResID, descriptionsResID, trackTypesResID;
  String[] files, titles, descriptions, trackTypes;
  boolean saveAfterExpanding=false;

  long maxAgeMillisecs;

  Resources resources;

  String action;

  final String actionPrefix="com.obviZo.Audio272215.PlaylistManager.";
  final String extraPrefix="com.obviZo.PlaylistManager.";

  if( intent != null )
  {
   action=intent.getAction();

   if( (actionPrefix + "action.LOAD").equals(action) )
   {
    setStatus(PlaylistStatus.LOADING);

    filename=intent.getStringExtra(extraPrefix + "extra.FILENAME");
    // Falls back to 24 hours when the extra is absent.
    maxAgeMillisecs=intent.getLongExtra(extraPrefix + "extra.MAX_AGE_MILLISECS", 86400000L); /* 24 hours */

    if( (filename != null) && (!"".equals(filename)) )
    {
     playlist=loadPlaylist(filename, maxAgeMillisecs);

     // A cancel from any of the three sources overrides even a playlist that loaded successfully.
     if( (!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((builder == null) || (!builder.isCancelled())) )
     {
      if( playlist != null )
      {
       if( playlist != null )
       {
        broadcast=new Intent();
        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced only when the load succeeded and nothing was cancelled.
        Audio272215_PlaylistManager.currentPlaylist=playlist;
        broadcast.putExtra(extraPrefix + "extra.FILENAME", filename);
        broadcast.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcast);
       }
      }
      else
      {
       /* Broadcast the status explaining why the playlist was not loaded */

       broadcast=new Intent();
       // The status tells why the load failed: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
       // the loader failed or was cancelled without an exception.
       broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
       broadcast.addCategory(Intent.CATEGORY_DEFAULT);
       broadcast.putExtra(extraPrefix + "extra.STATUS", this.status.name());
       broadcast.putExtra(extraPrefix + "extra.FILENAME", filename);

       broadcastManager.sendBroadcast(broadcast);
      }
     }
     else
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
    }
    else
    {
     // Reached when the file name is missing or empty.
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }

   }
   else if( (actionPrefix + "action.EXPAND").equals(action) )
   {
    setStatus(PlaylistStatus.EXPANDING);

    // Takes a local snapshot of the static field so that later reads see one playlist.
    currentPlaylist=Audio272215_PlaylistManager.currentPlaylist;

    if( currentPlaylist != null )
    {
     playlistID=currentPlaylist.id;

     // Absent resource IDs default to 0.
     filesResID=intent.getIntExtra(extraPrefix + "extra.FILES_RES_ID", 0);
     titlesResID=intent.getIntExtra(extraPrefix + "extra.TITLES_RES_ID", 0);
     descriptionsResID=intent.getIntExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", 0);
     trackTypesResID=intent.getIntExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", 0);
     filename=intent.getStringExtra(extraPrefix + "extra.FILENAME");

     // A null file name passes this test, so the flag can be set; savePlaylist then rejects the
     // name with ERROR_SAVING.
     if( !"".equals(filename) )
     {
      saveAfterExpanding=intent.getBooleanExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", false);
     }

     if( cancelled )
     {
      /* Do not write a new file to storage */
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, currentPlaylist.id);
      return;
     }
     else if( currentPlaylist != null )
     {
      resources=getResources();

      if( resources != null )
      {
       // Stored in the field so that a CANCEL or onDestroy can cancel it while it is building.
       builder=new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);

       if( builder != null )
       {
        files=resources.getStringArray(filesResID);
        titles=resources.getStringArray(titlesResID);
        descriptions=resources.getStringArray(descriptionsResID);
        trackTypes=resources.getStringArray(trackTypesResID);

        /* Take the current playlist's details; the tracks come from the resource arrays alone */
        builder.baseUrl=currentPlaylist.baseUrl;
        builder.extraInfo=currentPlaylist.extraInfo;
        builder.baseName=currentPlaylist.baseName;
        builder.flags=currentPlaylist.flags;
        playlist=builder.addTracks(files, titles, descriptions, trackTypes).build();
       }
       else
       {
        /* Failed to instantiate PlaylistBuilder */
        playlist=null;
       }
      }
      else
      {
       /* Failed to get resources */
       playlist=null;
      }
     }
     else
     {
      playlist=null;
     }

     // Checked after build, so a cancel that arrives during the build discards its result.
     if( (builder != null) && (builder.isCancelled()) )
     {
      /* If the PlaylistBuilder has been cancelled through onStartCommand/onDestroy, do not store 
         any part of the Playlist that has been successfully assembled in memory or in storage.
      */
      /* Do not write a new file to storage */
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistID);
     }
     else
     {
      if( playlist != null )
      {
       // The order is status, then AudioService, then the broadcast, then the optional save; a
       // failed save afterwards replaces EXPANDED with ERROR_SAVING.
       setStatus(PlaylistStatus.EXPANDED);
       // Receives the expanded playlist, the same one the broadcast carries.
       AudioService.notifyPlaylistExpanded(playlist);
       if( playlist != null )
       {
        broadcast=new Intent();
        broadcast.setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        Audio272215_PlaylistManager.currentPlaylist=playlist; /* The expanded playlist becomes the current one */
        broadcast.putExtra(extraPrefix + "extra.PLAYLIST_ID", playlist.id);

        broadcastManager.sendBroadcast(broadcast);
       }
       if( saveAfterExpanding )
       {
        savePlaylist(playlist, filename);
       }
      }
      else
      {
       setStatus(PlaylistStatus.ERROR_EXPANDING);
       broadcastError(null, playlistID);
      }
     }
    }
    else
    {
     /* No playlist can be expanded */
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   }
   else if( (actionPrefix + "action.SAVE").equals(action) )
   {
    // savePlaylist sets SAVING again, and a null current playlist ends in ERROR_SAVING.
    setStatus(PlaylistStatus.SAVING);

    savePlaylist(Audio272215_PlaylistManager.currentPlaylist, intent.getStringExtra(extraPrefix + "extra.FILENAME"));
   }
   else if( (actionPrefix + "action.CANCEL").equals(action) )
   {
    /* Cancellation is handled in onStartCommand */
   }
  }

 }

}
