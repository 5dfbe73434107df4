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
 * An {@link IntentService} that handles loading, expanding and saving of playlists.
 */
public class Audio271801_PlaylistManager extends IntentService {

  // Prefix for playlist manager preferences
  private final static String PREF_PREFIX = "com.obviZo.Audio271801.PlaylistManager.";

  // Name or preferences file for service as intended for other app components
  private final static String PREF_FILE = PREF_PREFIX.substring(0, PREF_PREFIX.length() - 1);

  // Preference key, used to persist playlist status
  private final static String STATUS = "STATUS";

  // Action, sent as intent from other app components
  private final static String ACTION_LOAD = "com.obviZo.Audio271801.PlaylistManager.action.LOAD";
  private final static String ACTION_EXPAND = "com.obviZo.Audio271801.PlaylistManager.action.EXPAND";
  private final static String ACTION_SAVE = "com.obviZo.Audio271801.PlaylistManager.action.SAVE";
  private final static String ACTION_CANCEL = "com.obviZo.Audio271801.PlaylistManager.action.CANCEL";

  // Extras, sent as intent from other app components
  private final static String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
  private final static String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Playlist resources, read to create a new playlist
  private final static String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  // Broadcast actions, sent to app components
  private final static String BROADCAST_PLAYLIST_LOADED = "com.obviZo.Audio271801.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.obviZo.Audio271801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_SAVED = "com.obviZo.Audio271801.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_PLAYLIST_EXPANDED = "com.obviZo.Audio271801.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_ERROR = "com.obviZo.Audio271801.PlaylistManager.broadcast.ERROR";

  // Extras, sent as broadcasts to app components
  private final static String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
  private final static String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The most recently loaded or expanded playlist.
   */
  private static Playlist loadedPlaylist = null;

  /**
   * The {@link Playlist.PlaylistLoader} that is currently being used to load or save a playlist.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * The {@link Playlist.PlaylistBuilder} that is currently being used to expand a playlist.
   */
  private volatile Playlist.PlaylistBuilder expander;

  // Current status
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // Current cancel status
  private volatile boolean cancelled;

  // Broadcast Manager
  private LocalBroadcastManager broadcastManager;

  public Audio271801_PlaylistManager() {
    // Names the worker thread that handles the queued intents.
    super("Audio271801_PlaylistManager");
  }

  /**
   * Create an intent for loading a playlist.
   *
   * @param cxt          from which the intent will be sent
   * @param playlistFilename to be loaded
   * @return an intent configured for loading {@code playlistFilename}.
   */
  static Intent createLoadIntent(Context cxt, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, cxt, Audio271801_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // Zero switches off the age check in loadPlaylist, so this intent loads the file however old
    // it is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Get the prefix used for the playlist manager's preferences and actions.
   *
   * @return the prefix
   */
  public static String getPrefix() {
    return PREF_PREFIX;
  }

  /**
   * Get the loaded playlist.
   *
   * @return the loaded playlist, or {@code null} if there is none.
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  // ---------------------------------------------------------------------------------------
  // IntentService implementation
  // ---------------------------------------------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Runs on the main thread as each intent arrives, while onHandleIntent works through queued
   * intents one at a time on the worker thread. Cancelling must happen here to reach the job that
   * is already running.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This flag is never cleared, so a load or expand handled later by this same instance is
        // reported as cancelled.
        cancelled = true;
        if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy(), which cancels whatever is still busy. The cancel intent
        // itself has no work to do in onHandleIntent.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * A loader is not cancelled while the status is SAVING, so a write in progress runs to its end.
   * Loads and expansions are cancelled.
   */
  @Override
  public void onDestroy() {
    // Cancel a busy loader, unless we are still saving
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

    // Cancel a busy expander
    if (expander != null && (expander.isExpanding() || !expander.isFinished()))
      expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      // ==================================================================================================
      //
      //  ACTION_LOAD
      //
      // ==================================================================================================

      if (ACTION_LOAD.equals(action)) {

        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Without the extra the limit is 86400000 ms, that is 24 hours. createLoadIntent always
        // sends 0, which means no limit.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        // Try to load a playlist, but not if intent contains an invalid filename
        final Playlist playlist;
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendErrorBroadcast(filename, null);
          return; // Return from onHandleIntent()
        }

        // Playlist not loaded because we were cancelled
        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) ||
            (this.expander != null && this.expander.isCancelled())) {
          // Checked after loading returns, so a cancel that arrived mid-load wins even if a
          // playlist was read. loadedPlaylist then stays as it was.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          sendErrorBroadcast(filename, null);
          return; // Return from onHandleIntent()
        }

        // Everything okay
        if (playlist != null) {
          if (playlist != null) {
            // Publish as latest successfully loaded playlist
            // Send broadcast to app components
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast is sent, so receivers calling getLoadedPlaylist()
            // find the new playlist.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);

          }
          return; // Return from onHandleIntent()
        } else {
          // No playlist could be loaded
          // Send broadcast - Playlist could NOT be loaded
          // Keep loadedPlaylist unchanged

          Intent broadcast = new Intent();
          broadcast.setAction(Audio271801_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING. It is still
          // LOADING when the loader finished during prepare().
          broadcast.putExtra(EXTRA_STATUS, this.status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }

        // ==================================================================================================
        //
        //  ACTION_EXPAND
        //
        // ==================================================================================================
      } else if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Cancel if the loaded playlist is not available
        final Playlist inputPlaylist = loadedPlaylist;
        // Taken into a local once, so a later setLoadedPlaylist() call cannot change the input
        // during this expansion.
        if (inputPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return; // Return from onHandleIntent()
        }

        // Retrieve the expandable playlist
        final String inputPlaylistId = inputPlaylist.id;
        final Playlist playlist;

        // Retrieve addition properties from the intent
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns saving off. A null filename still requests it, and
        // savePlaylist then reports ERROR_SAVING.
        final boolean saveAfterExpanding = (!"".equals(filename)) &&
                                           intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Try to expand the currently loaded playlist
        if (cancelled) {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, inputPlaylist.id);
          return; // Return from onHandleIntent()
        } else if (inputPlaylist != null) {
          // Query the resources and expand the playlist
          final Resources resources = getResources();
          if (resources != null) {

            // Stored in the field before building, so onStartCommand() and onDestroy() can cancel
            // it while it runs.
            expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.name);
            if (expander != null) {

              // Each id must name a string-array resource. A missing extra leaves 0, and
              // getStringArray then throws Resources.NotFoundException, which this method does not
              // catch.
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);

              final Playlist.PlaylistBuilder preparedExpander = expander;
              // The expanded playlist keeps the source file, filter, duration and volume gain of
              // the input playlist.
              preparedExpander.baseUrl = inputPlaylist.baseUrl;
              preparedExpander.extraInfo = inputPlaylist.extraInfo;
              preparedExpander.baseName = inputPlaylist.baseName;
              preparedExpander.flags = inputPlaylist.flags;
              playlist = preparedExpander.addTracks(files, titles, descriptions, trackTypes).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        } else {
          playlist = null;
        }

        // Playlist not expanded and saved because we were cancelled
        if (expander != null && expander.isCancelled()) {
          // Checked after build(), so a cancel during expansion discards the result and leaves
          // loadedPlaylist unchanged.
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, inputPlaylistId);
          return; // Return from onHandleIntent()
        }

        // Everything okay
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Notified with the expanded playlist.
          AudioService.notifyPlaylistExpanded(playlist);

          // Publish as latest successfully loaded playlist
          if (playlist != null) {

            // Send broadcast - Playlist was expanded
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast is sent, as in ACTION_LOAD.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }

          // Save expanded playlist if requested
          if (saveAfterExpanding) {
            // Saving runs only after the EXPANDED broadcast, moving the status on to SAVING and
            // then to SAVED or ERROR_SAVING.
            savePlaylist(playlist, filename);
          }

        } else {
          // Playlist could not be expanded
          // Keep loadedPlaylist unchanged
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, inputPlaylistId);
        }

        // ==================================================================================================
        //
        //  ACTION_SAVE
        //
        // ==================================================================================================
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is loaded when this intent is handled. With none, savePlaylist
        // reports ERROR_SAVING.
        savePlaylist(loadedPlaylist, filename);

        // ==================================================================================================
        //
        //  ACTION_CANCEL
        //
        // ==================================================================================================

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand()
      }
    }
  }

  // ---------------------------------------------------------------------------------------
  // Private methods
  // ---------------------------------------------------------------------------------------

  /**
   * Load a playlist from the given file.
   *
   * @param filename to load the playlist from
   * @param maxAgeInMillis the maximum age in milliseconds of the playlist to load
   * @return a playlist, or {@code null} if something went wrong
   */
  private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
    final Playlist playlist;

    // Create a new playlist loader
    loader = new Playlist.PlaylistLoader();
    if (loader == null) {
      return null;
    }

    try {
      // Time is taken before prepare(), so the age is measured from the start of loading.
      long now = System.currentTimeMillis();

      // Prepare the playlist loader
      loader.load(this, filename);

      // A loader cancelled or finished during prepare() yields null without changing the status
      // here.
      if (loader.isCancelled() || loader.hasFailed()) {
        return null;
      }

      long ageInMillis = now - loader.timestamp;
      // A zero or negative limit disables the check, and a file dated in the future counts as
      // stale. Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms, within a
      // 24 hour limit.
      if (maxAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeInMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = loader.create(this);
      // Set only after read() returns. If read() throws, the catch blocks set the status instead.
      setStatus(PlaylistStatus.FRESH);

      AudioService.notifyPlaylistLoaded(playlist);

    } catch (FileNotFoundException e) {
      // File does not exist
      setStatus(PlaylistStatus.NOT_FOUND);
      return null;
    } catch (IOException e) {
      // Some IOError occured
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
      return null;
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so any component can query it without a service instance. The
   * stored text must match a PlaylistStatus constant, or valueOf() throws
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences pref = ctxWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (pref != null) {
      if (pref.contains(STATUS)) {
        result = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  /**
   * Every status change goes through here, so the field and the stored value stay equal.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    writeStatus(STATUS, status);
  }

  private void writeStatus(final String prefKey, PlaylistStatus status) {
    SharedPreferences pref = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    if (pref != null) {
      SharedPreferences.Editor editor = pref.edit();
      if (editor != null) {
        editor.putString(prefKey, status.name());
        // commit() writes synchronously, so the new status is stored before the next step of the
        // action.
        editor.commit();
      }
    }
  }

  /**
   * Based on the stored status, which keeps its last value if the process ends during an action.
   */
  static boolean isExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
    PlaylistStatus status = readStatus(ctxWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Save the specified {@code playlist} to the file {@code filename}.
   *
   * @param playlist to be saved
   * @param filename to save the playlist to
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // Rejects a missing playlist and a null or empty filename before any file is touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
      return;
    }

    // Status: SAVING
    setStatus(PlaylistStatus.SAVING);

    // Save the playlist and set status
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) return;

    try {
      // The loader was stored in the field first, so onDestroy() sees it. While the status is
      // SAVING, it is not cancelled there.
      loader.save(this, filename);

      // Status: SAVED
      setStatus(PlaylistStatus.SAVED);

      // Send broadcast; do not load the saved playlist
      sendSavedBroadcast(filename);

    } catch (IOException e) {
      e.printStackTrace();

      // Status: ERROR_SAVING
      setStatus(PlaylistStatus.ERROR_SAVING);
      sendErrorBroadcast(filename, null);
    }
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio271801_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * The status extra is the current field value, so callers set the error status before calling. A
   * null filename or id is left out of the extras.
   */
  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(Audio271801_PlaylistManager.BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Set the loaded playlist.
   *
   * @param playlist the newly loaded playlist
   */
  static void setLoadedPlaylist(Playlist playlist) {
    // Static, so the playlist outlives any one service instance while the process lives.
    loadedPlaylist = playlist;
  }
}
