/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in the static loadedPlaylist so that an expand or save works on whatever the
 * last load or expand produced. Each step writes its PlaylistStatus both to a field and to private
 * SharedPreferences, which the static query helpers read from any context. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel request is caught in
 * onStartCommand on the main thread, so it can flag the running loader or builder mid-task instead
 * of waiting in the queue.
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

/**
 * An IntentService subclass for handling asynchronous load, expand and save
 * requests in a service on a separate handler thread.
 */
public class Audio271799_PlaylistManager extends IntentService {

  /**
   * Preferences file holding the persisted status under the key STATUS.
   */
  private static final String PREF_NAME = "com.obviZo.Audio271799.PlaylistManager";

  /**
   * Returns the same text as ACTION_PREFIX.
   */
  public static String getActionPrefix() {
    return "com.obviZo.Audio271799.PlaylistManager.";
  }

  /**
   * Static, so it outlives a single service instance; replaced after each successful load or
   * expand, and read by expand and save.
   */
  private static Playlist loadedPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy on the main thread read and flag these while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
   * name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set only by a cancel request; onHandleIntent checks it after loading and before expanding.
   */
  private volatile boolean cancelled;
  /**
   * Created in onCreate, which runs before any intent is handled.
   */
  private LocalBroadcastManager broadcaster;

  private static final String EXTRA_PREFIX = "com.obviZo.PlaylistManager.extra.";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
      + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
      + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
      + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  private static final String ACTION_PREFIX = "com.obviZo.Audio271799.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PREFIX = "com.obviZo.Audio271799.PlaylistManager.broadcast.";
  public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
      + "PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
      + "PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
      + "PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

  public Audio271799_PlaylistManager() {
    super("Audio271799_PlaylistManager");
  }

  /**
   * A max age of 0 makes loadPlaylist accept the saved file however old it is.
   */
  static Intent createLoadIntent(Context cxt, String playlistFileName) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, cxt, Audio271799_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  private Playlist loadPlaylist(String playlistFileName, long maxAgeMS) {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistLoader();
    if (null != playlistFile) {
      try {
        // now is taken before load, so the time spent reading does not add to the age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, playlistFileName);
        // A cancelled or failed load without an exception sets no status here, so the caller's
        // LOADING stands and null is returned.
        if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
          // If the playlist was saved less than maxAgeMS ago, or maxAgeMS
          // is zero then load it, otherwise mark it as stale.
          long age = now - playlistFile.timestamp;
          // Example: with maxAgeMS 86400000 (one day), a file saved two hours earlier has age
          // 7200000 and loads as FRESH; one saved two days earlier is STALE; a timestamp after now
          // gives a negative age, which is also STALE unless maxAgeMS is 0 or less.
          if ((maxAgeMS <= 0) || ((age >= 0) && (age <= maxAgeMS))) {
            playlist = playlistFile.create(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is told before onHandleIntent sends the loaded broadcast.
            AudioService.notifyPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so this catch must come first to report
        // NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, so it works from any component without a service
   * instance; with no stored value it returns UNKNOWN, and valueOf throws if the stored text names
   * no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if ((pref != null) && pref.contains("STATUS")) {
      String statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  /**
   * Updates the field and persists the value, so a following getStatus from another component sees
   * it.
   */
  private void setStatus(PlaylistStatus s) {
    status = s;
    saveStatus("STATUS", s);
  }

  static void setLoadedPlaylist(Playlist p) {
    loadedPlaylist = p;
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor e = pref.edit();
      if (e != null) {
        e.putString(key, value.name());
        // commit writes before returning, so the status is stored before any broadcast that
        // follows.
        e.commit();
      }
    }
  }

  private void broadcastPlaylistSaved(String playlistFileName) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, playlistFileName);
    broadcaster.sendBroadcast(intent);
  }

  private void broadcastError(String playlistFileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the current status name so receivers can tell which step failed, for example
    // ERROR_SAVING or CANCELLED_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (playlistFileName != null) {
      intent.putExtra(EXTRA_FILENAME, playlistFileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  private void savePlaylist(Playlist p, String playlistFileName) {
    // A null playlist, null name or empty name skips straight to the error path below.
    if ((p != null) && (playlistFileName != null) && (!"".equals(playlistFileName))) {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistLoader(p);
      if (null != playlistFile) {
        try {
          playlistFile.save(this, playlistFileName);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(playlistFileName);
          // Returning skips the error status; reaching the lines below means invalid input or an
          // IOException.
          return;
        } catch (IOException e) {
          // handled below
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(playlistFileName, null);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Only flags the loader's state; the loader has to check it to stop. A loader is left alone
    // while status is SAVING.
    if ((status != PlaylistStatus.SAVING) && (null != playlistFile)
        && (playlistFile.isLoading() || playlistFile.isSaving())) {
      playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An unfinished expander is cancelled, so a later isCancelled check in onHandleIntent reports
    // CANCELLED_EXPANDING.
    if ((null != expander) && (expander.isExpanding() || !expander.isFinished())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent i) {
    Playlist p;
    int filesResId;
    int titlesResId;
    int descriptionsResId;
    int trackTypesResId;
    String playlistFileName;
    String playlistId;
    boolean savePlaylist;
    Resources res;
    if (null == i) {
      // Not much we can do - its up to the client to retry or do something.
    } else {
      final String action = i.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = i.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long secs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && (!"".equals(filename))) {
          p = loadPlaylist(filename, secs);
          // Cancellation wins over a loaded result: any cancel flag set during the load turns it
          // into CANCELLED_LOADING with an error broadcast.
          if (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
              || ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (p != null) {
            if (p != null) {
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_LOADED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast, so receivers calling getLoadedPlaylist get the new
              // playlist.
              loadedPlaylist = p;
              intent.putExtra(EXTRA_FILENAME, filename);
              intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcaster.sendBroadcast(intent);
            }
          } else {
            // Reached for a stale, missing or unreadable file, or a failed load; the status name
            // tells which.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(intent);
          }
        } else {
          // no filename
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Copied to a local so a concurrent setLoadedPlaylist cannot swap it mid-expansion.
        final Playlist loaded = loadedPlaylist;
        if (loaded != null) {
          playlistId = loaded.id;
          // Missing resource ids default to 0, which getStringArray rejects by throwing
          // Resources.NotFoundException.
          filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
          titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          playlistFileName = i.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes the empty-string test; savePlaylist then rejects it and
          // broadcasts ERROR_SAVING.
          savePlaylist = (!"".equals(playlistFileName))
              && i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loaded.id);
            return;
          } else if (((res = getResources()) != null)
              && ((expander = new Playlist.PlaylistBuilder(loaded.id, loaded.name)) != null)) {
            String[] filesIds = res.getStringArray(filesResId);
            String[] titlesIds = res.getStringArray(titlesResId);
            String[] descriptionsIds = res.getStringArray(descriptionsResId);
            String[] trackTypesIds = res.getStringArray(trackTypesResId);

            // Copying these keeps the expanded playlist's base URL, extra info, base name and
            // flags the same as the loaded one.
            expander.baseUrl = loaded.baseUrl;
            expander.extraInfo = loaded.extraInfo;
            expander.baseName = loaded.baseName;
            expander.flags = loaded.flags;
            p = expander.addTracks(filesIds, titlesIds, descriptionsIds, trackTypesIds).build();
          } else {
            p = null;
          }
          // Checked before p, so a cancelled build is reported as cancelled even if it returned a
          // playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (p != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.notifyPlaylistExpanded(p);
            if (p != null) {
              Intent intent = new Intent();
              intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              intent.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = p;
              intent.putExtra(EXTRA_PLAYLIST_ID, p.id);
              broadcaster.sendBroadcast(intent);
            }

            // Saving runs after the expanded broadcast, so receivers first get EXPANDED and then
            // SAVED or an error.
            if (savePlaylist) {
              savePlaylist(p, playlistFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // nothing loaded that could be expanded
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever playlist the last load or expand left; with none, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        p = loadedPlaylist;
        playlistFileName = i.getStringExtra(EXTRA_FILENAME);
        savePlaylist(p, playlistFileName);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches work already
    // running instead of waiting behind it.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // stopSelf ends the service, which leads to onDestroy; the cancel intent is still passed to
      // super, and onHandleIntent does nothing for it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
