/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * records each step as a status in shared preferences, and reports outcomes through in-process
 * local broadcasts. A load reads a file through a Playlist.PlaylistLoader and, on success, makes
 * the result the static current playlist. An expand rebuilds that current playlist with tracks
 * from four string-array resources and can save it afterwards, and a save writes the current
 * playlist to a named file. Cancel requests are caught on the main thread in onStartCommand, which
 * sets volatile flags that the worker checks between steps. Other components query progress
 * through the static status helpers.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271808_PlaylistManager extends IntentService {

  /**
   * An IntentService must always have a constructor that calls the super constructor. The
   * string supplied to the super constructor is used to give a name to the IntentService's
   * background thread.
   */
  public Audio271808_PlaylistManager() {
    super("Audio271808_PlaylistManager");
  }

  /**
   * Builds a load request for the given file. Setting the max age to 0 turns off the freshness
   * check in loadPlaylist, whereas a load intent without this extra gets the 86400000 ms default
   * from onHandleIntent.
   */
  static Intent createLoadIntent( Context context, String filename ) {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio271808_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
    return intent;
  }

  /**
   * Loads and builds the playlist, returning null on every outcome but success. The loader is kept
   * in fileTask so that onStartCommand and onDestroy can mark it cancelled while this runs.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    fileTask = new Playlist.PlaylistLoader();
    if (fileTask == null) {
      return playlist;
    }
    try {
      long current = System.currentTimeMillis();
      fileTask.load(this, filename );
      // A cancelled or failed loader returns null without changing the status, so LOADING stays in
      // place; onHandleIntent then chooses between a cancel error and a NOT_LOADED broadcast.
      if (fileTask.isCancelled() || fileTask.hasFailed()) { return playlist; }
      // Age runs from the clock reading taken before the load to the loader's timestamp: with
      // current 10,000, timestamp 4,000 and maxAgeMillis 5,000, age is 6,000, so the status
      // becomes STALE and null is returned.
      long age = current - fileTask.timestamp;
      // A maxAgeMillis of 0 or less skips the age test entirely, which is what createLoadIntent
      // requests.
      if (maxAgeMillis > 0) {
        // A negative age means the timestamp is later than the clock reading, and it is treated as
        // stale too.
        if (age < 0 || age > maxAgeMillis) {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
      }
      playlist = fileTask.create(this );
      setStatus(PlaylistStatus.FRESH);
      // AudioService hears about the playlist here, before onHandleIntent sends the LOADED
      // broadcast.
      AudioService.notifyPlaylistLoaded(playlist);
    } catch( FileNotFoundException e1 ) {
      // A missing file is reported as NOT_FOUND rather than as a loading error; since
      // FileNotFoundException is an IOException, this catch must stay ahead of the general one.
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    } catch( IOException e ) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return playlist;
    }
    return playlist;
  }

  /**
   * Reads the status last stored by setStatus, so any component with a context can see it while
   * the service works on its own thread; UNKNOWN is returned when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Receivers need this prefix to match broadcast actions, which are the prefix followed by a
   * BROADCAST_ constant.
   */
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Replaces the static playlist that expand and save requests work on; a successful load or
   * expand also overwrites it.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio271808_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  /**
   * Writes the playlist through a new loader that wraps it. A null playlist or a null or empty
   * filename fails at once with ERROR_SAVING and an error broadcast, without touching fileTask. On
   * success the status becomes SAVED before the SAVED broadcast, so receivers that read the status
   * see the final state.
   */
  private void savePlaylist(Playlist playlist, String filename ) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    fileTask = new Playlist.PlaylistLoader(playlist);
    if (fileTask == null) { return; }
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

  /**
   * Keeps the in-memory status, which error and NOT_LOADED broadcasts put into their intents, in
   * step with the stored copy read by readStatus and the is* helpers. Callers must therefore set
   * the status before they broadcast an error.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction( ACTION_PREFIX + BROADCAST_PLAYLIST_SAVED );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null) { return; }
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) { return; }
    editor.putString(key, status.name());
    // commit() writes synchronously, so the new status is stored before any broadcast that
    // follows.
    editor.commit();
  }

  /**
   * Sends an ERROR broadcast carrying the current status name; filename and playlist id are added
   * only when non-null, so receivers must allow for either to be absent.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction( ACTION_PREFIX + BROADCAST_ERROR );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra( EXTRA_STATUS, status.name());
    if (filename != null) { intent.putExtra( EXTRA_FILENAME, filename); }
    if (playlistId != null) { intent.putExtra( EXTRA_PLAYLIST_ID, playlistId); }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cx) {
    return readStatus(cx) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during an
   * expand, which may end with a save.
   */
  static boolean isLoading(ContextWrapper cx) {
    PlaylistStatus status = readStatus(cx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cx) {
    PlaylistStatus status = readStatus(cx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created before any intent is handled, since every broadcast method depends on it;
    // LocalBroadcastManager delivers only within this process.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // An in-progress load or save is marked cancelled when the service is torn down, unless the
    // recorded status is SAVING, in which case a running save is left unmarked.
    if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isLoading() || fileTask.isSaving())) {
      fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // The builder is cancelled while it is still expanding or has not yet finished.
    if (expander != null && (expander.isExpanding() || !expander.isFinished())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   * Only one Intent is processed at a time, but the processing happens on a
   * worker thread that runs independently from other application logic.
   * So, if this code takes a long time, it will hold up other requests to
   * the same Audio271808_PlaylistManager, but it will not hold up anything else.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (null == intent) { return; }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Without the extra, the maximum age defaults to 86400000 ms, one day; createLoadIntent
      // passes 0 instead.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if (filename == null || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError( filename, null );
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked after the load returns because onStartCommand sets these flags
      // from the main thread while the load runs; a cancel wins over whatever result was obtained.
      if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()) ) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The NOT_LOADED broadcast carries the status left by loadPlaylist, such as STALE, NOT_FOUND
      // or ERROR_LOADING, so receivers can tell why nothing was loaded.
      if (playlist == null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( EXTRA_STATUS, status.name());
        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      if (playlist != null) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before the LOADED broadcast, so receivers that call
        // getCurrentPlaylist get the new one.
        Audio271808_PlaylistManager.currentPlaylist = playlist;
        broadcastIntent.putExtra( EXTRA_FILENAME, filename);
        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      // Expanding needs a current playlist from an earlier load or setCurrentPlaylist; without
      // one, the request ends with ERROR_EXPANDING and an error broadcast that has neither
      // filename nor id.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist exPlaylist =  currentPlaylist;
      Playlist xPlaylist = null;
      String exId = null;
      if (exPlaylist != null) {
        exId = exPlaylist.id;
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      // The four resource ids must name string arrays; each id defaults to 0 when its extra is
      // missing.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Only an empty filename rules out saving here; a null filename with the save flag set still
      // reaches savePlaylist, which then reports ERROR_SAVING.
      boolean save = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // A cancellation is reported here and ends the request.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, exPlaylist.id);
        return;
      } else if (exPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          // The builder starts from the current playlist's id and name, and its baseUrl,
          // extraInfo, baseName and flags are copied over before the tracks from the four arrays
          // are added.
          expander = new Playlist.PlaylistBuilder(exPlaylist.id, exPlaylist.name);
          if (expander != null) {
            String [] files = res.getStringArray(filesResId);
            String [] titles = res.getStringArray(titlesResId);
            String [] descriptions = res.getStringArray(descriptionsResId);
            String [] trackTypes = res.getStringArray(trackTypesResId);
            expander.baseUrl = exPlaylist.baseUrl;
            expander.extraInfo = exPlaylist.extraInfo;
            expander.baseName = exPlaylist.baseName;
            expander.flags = exPlaylist.flags;
            Playlist.PlaylistBuilder newTask = expander.addTracks(files, titles, descriptions, trackTypes);
            xPlaylist = newTask.build();
          }
        }
      }
      // A cancel from onStartCommand during the build marks the builder cancelled, and this is
      // reported as CANCELLED_EXPANDING even if a playlist was built.
      if (this.expander != null && this.expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, exId);
        return;
      }
      // On success AudioService is told first, then currentPlaylist is replaced and the EXPANDED
      // broadcast is sent, and only after that does the optional save run. The status then moves
      // on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, while the expanded playlist
      // stays current.
      if (xPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the expanded playlist.
        AudioService.notifyPlaylistExpanded( xPlaylist);
        if (xPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(ACTION_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audio271808_PlaylistManager.currentPlaylist = xPlaylist;
          broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, xPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        if (save) {
          savePlaylist(xPlaylist, filename);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, exId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(currentPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Runs on the main thread as each request arrives, before the request is queued for the worker,
   * so a cancel acts at once instead of waiting behind the request being handled. The flags set
   * here are volatile so the worker thread sees them, and cancelled stays set for this service
   * instance.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null) { return super.onStartCommand(intent, flags, startId); }
    String action = intent.getAction();
    if (ACTION_CANCEL.equals(action)) {
      cancelled = true;
      if (fileTask != null) { fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
      if (expander != null) { expander.cancel(); }
      // stopSelf() asks the system to stop the service, which leads to onDestroy and its own
      // cancellation of the loader and builder.
      stopSelf();
    }
    // The cancel intent is still passed on and queued, where onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  ////////////////////////////////////////////////////////////////
  //
  // Public Constants and Actions
  //
  ////////////////////////////////////////////////////////////////

  public static final String PREFIX = "com.obviZo";
  /**
   * Request actions and broadcast actions share this prefix, while extras use PREFIX followed by
   * ".PlaylistManager.extra."; for example, the error broadcast action is
   * "com.obviZo.Audio271808.PlaylistManager.broadcast.ERROR".
   */
  private static final String ACTION_PREFIX = PREFIX + ".Audio271808.PlaylistManager.";
  /**
   * The action prefix without its trailing dot:
   * "com.obviZo.Audio271808.PlaylistManager".
   */
  private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "broadcast.ERROR";

  public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = PREFIX + ".PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = PREFIX + ".PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = PREFIX + ".PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = PREFIX + ".PlaylistManager.extra.STATUS";
  public static final String EXTRA_TITLES_RES_ID = PREFIX + ".PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

  ////////////////////////////////////////////////////////////////
  //
  // State variables
  //
  ////////////////////////////////////////////////////////////////

  private static final String KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives a single service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns the loader and builder while onStartCommand and
   * onDestroy read and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistLoader fileTask;
  private volatile Playlist.PlaylistBuilder expander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  private volatile boolean cancelled;
  /**
   * Mirrors the last value passed to setStatus and starts as UNKNOWN.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
