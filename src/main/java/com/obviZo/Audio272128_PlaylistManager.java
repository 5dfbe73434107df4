/*
 * Background IntentService that loads a playlist file, expands the loaded playlist with track
 * lists from string-array resources, and saves it, handling one queued intent at a time on a
 * worker thread. Each step records its progress in a PlaylistStatus that is kept in a field and
 * also committed to shared preferences, so the static helpers can read it from any context. The
 * current playlist is held in a static field shared through getLoadedPlaylist and setPlaylist, and
 * EXPAND and SAVE act on whatever it holds. Results go out as local broadcasts, and a CANCEL
 * intent is caught in onStartCommand to flag the running loader or builder.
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

public class Audio272128_PlaylistManager
  extends IntentService
{
  /**
   * The loader and builder are written on the worker thread and read on the main thread in
   * onStartCommand and onDestroy, hence volatile; they hold the most recent job, not only a
   * running one.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder builder;
  /**
   * Set by a CANCEL intent on the main thread; LOAD and EXPAND test it on the worker thread.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives a service instance; EXPAND reads it as input and replaces it with the
   * expanded result, and SAVE writes it out.
   */
  private static Playlist loadedPlaylist = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * A max age of 0 turns off the freshness check in loadPlaylist, so a playlist loaded through
   * this intent is accepted however old its timestamp is; without the extra, onHandleIntent would
   * use one day.
   */
  static Intent buildLoadPlaylistIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.obviZo.Audio272128.PlaylistManager.action.LOAD", null, context, Audio272128_PlaylistManager.class);
    intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null whenever no playlist is made, on a cancelled or failed load, a stale playlist, a
   * missing file or an I/O error; callers tell these apart by the status set here.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try
      {
        // The clock is read before load, so the time spent reading the file does not count toward
        // the playlist's age.
        long currentTimeMillis = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: with maxAgeMillis 86400000 and a timestamp two hours back, the age is 7200000
          // and is accepted; a timestamp one hour ahead gives -3600000 and is STALE.
          long playlistAge = currentTimeMillis - this.loader.timestamp;
          // A positive max age rejects playlists that are older or dated in the future
          if ((maxAgeMillis <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillis)))
          {
            result = this.loader.create(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist here, before onHandleIntent stores it in
            // loadedPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.notifyPlaylistLoaded(result);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }
  
  /**
   * Reads the persisted status rather than the instance field, so it works without a service
   * instance and reports the last status written even after the service stopped; UNKNOWN when
   * nothing was stored yet.
   */
  static PlaylistStatus checkStatus(ContextWrapper context)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = context.getSharedPreferences("com.obviZo.Audio272128.PlaylistManager", 0);
    
    if ((sp != null) && (sp.contains("STATUS"))) {
      playlistStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }
  
  /**
   * Prefix shared by every action and broadcast string used here, for building intent filters.
   */
  public static String getIntentFilterBaseTag()
  {
    return "com.obviZo.Audio272128.PlaylistManager.";
  }
  
  static void setPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, such as SAVE before any load, or a null or empty filename ends in
    // ERROR_SAVING with an ERROR broadcast and nothing written.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    this.loader = new Playlist.PlaylistLoader(playlist);
    if (this.loader != null) {
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }
  
  /**
   * Status changes go through here so the field and the stored preference stay equal; commit
   * writes synchronously, so a checkStatus call right after sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  private void saveStatus(String binderEnumTag, PlaylistStatus playlistStatus)
  {
    SharedPreferences sp = getSharedPreferences("com.obviZo.Audio272128.PlaylistManager", 0);
    if (sp != null)
    {
      SharedPreferences.Editor spe = sp.edit();
      if (spe != null)
      {
        spe.putString(binderEnumTag, playlistStatus.name());
        spe.commit();
      }
    }
  }
  
  /**
   * STATUS comes from the field, so callers must call setStatus before this; FILENAME and
   * PLAYLIST_ID are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.obviZo.Audio272128.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.obviZo.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }
  
  /**
   * These three helpers compare the stored status, so they answer from any context without binding
   * to the service.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = checkStatus(context);
    
    return status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = checkStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = checkStatus(context);
    
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  public Audio272128_PlaylistManager()
  {
    super("Audio272128_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any intent reaches onHandleIntent, so every broadcast below finds the
    // manager set.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // Marks the loader cancelled on shutdown, except while status is SAVING, so a save in progress
    // is left to finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // A builder still expanding or not finished is cancelled so it stops work once the service is
    // gone.
    if ((this.builder != null) && ((this.builder.isExpanding()) || (!this.builder.isFinished()))) {
      this.builder.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.obviZo.Audio272128.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
        // A missing MAX_AGE extra defaults to 86400000 ms, one day; 0 or less accepts any age.
        long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over a result: even if loadPlaylist returned a playlist, a set flag
          // reports CANCELLED_LOADING and the playlist is not stored in loadedPlaylist.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.builder != null) && (this.builder.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The playlist becomes the shared current playlist before receivers hear of it, so
              // getLoadedPlaylist already returns it when they react.
              loadedPlaylist = playlist;
              broadcast.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            // STATUS tells why, for example STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
            // loader failed without throwing.
            broadcast.putExtra("com.obviZo.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
      }
      else if ("com.obviZo.Audio272128.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND needs a previously loaded or set playlist; with none it goes straight to
        // ERROR_EXPANDING with no ids in the broadcast.
        Playlist playlistToExpand = loadedPlaylist;
        Playlist expandedPlaylist = null;
        boolean saveExpandedPlaylist = false;
        if (playlistToExpand != null)
        {
          String playlistId = playlistToExpand.id;
          // Each id must name a string-array resource; the default 0 names none, and
          // Resources.getStringArray throws for an id it cannot find.
          int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
          // Saving happens only when SAVE_AFTER_EXPANDING is true and FILENAME is not empty; a
          // missing filename passes this test and is then refused by savePlaylist with
          // ERROR_SAVING.
          if (("".equals(filename)) || (!intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveExpandedPlaylist = false;
          } else {
            saveExpandedPlaylist = true;
          }
          // A cancel that arrived before this point skips building entirely.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
          }
          else if (playlistToExpand != null)
          {
            Resources res = getResources();
            if (res != null)
            {
              // The builder keeps the loaded playlist's id and name, and below its base url, extra
              // info, base name and flags, so only the tracks change.
              this.builder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
              if (this.builder != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                
                this.builder.baseUrl = playlistToExpand.baseUrl;
                this.builder.extraInfo = playlistToExpand.extraInfo;
                this.builder.baseName = playlistToExpand.baseName;
                this.builder.flags = playlistToExpand.flags;
                
                expandedPlaylist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after build because onStartCommand or onDestroy may call builder.cancel on the
          // main thread while the build runs.
          if ((this.builder != null) && (this.builder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.obviZo.Audio272128.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the shared one before the broadcast, as with LOAD.
              loadedPlaylist = expandedPlaylist;
              broadcast.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving moves the status on through SAVING to SAVED or ERROR_SAVING and sends its own
            // broadcast.
            if (saveExpandedPlaylist) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else if (this.status != PlaylistStatus.CANCELLED_EXPANDING)
          {
            // Reached when no playlist was built and no cancel was recorded earlier, so a
            // CANCELLED_EXPANDING status is not overwritten.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.obviZo.Audio272128.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes the current shared playlist; savePlaylist sets SAVING again, or ERROR_SAVING
        // when there is nothing to write.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
        savePlaylist(loadedPlaylist, filename);
      }
      else
      {
        // Cancelling is handled in onStartCommand
        "com.obviZo.Audio272128.PlaylistManager.action.CANCEL".equals(action);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches the
    // running job at once instead of waiting behind it.
    if ((intent != null) && ("com.obviZo.Audio272128.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.builder != null) {
        this.builder.cancel();
      }
      // After flagging the work the service stops itself, and onDestroy then applies its own
      // cancel checks.
      stopSelf();
    }
    // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
