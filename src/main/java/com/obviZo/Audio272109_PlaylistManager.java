/*
 * Runs playlist work in the background: it loads a playlist from a file, expands the loaded
 * playlist with tracks taken from string-array resources, and saves a playlist, handling LOAD,
 * EXPAND and SAVE intents one at a time on the IntentService worker thread. The result of a
 * successful load or expand is kept in a static field that other code reads and sets through
 * package-level accessors, and EXPAND works on whatever that field holds, so a load or a
 * setLoadedPlaylist call has to come first. Each step records a status both in a field and in
 * shared preferences, so the static helpers can read progress from any context even when no
 * instance is running. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. CANCEL intents are picked up in onStartCommand on the main thread, where they set a
 * flag and stop the current loader or builder while the worker thread is still busy.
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

public class Audio272109_PlaylistManager extends IntentService {
    /**
     * Replaced on every load and save; volatile because onStartCommand and onDestroy read it on
     * the main thread while onHandleIntent assigns it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the value persisted under "STATUS"; broadcastError and the not-loaded broadcast send
     * its name, so the extra reflects the last setStatus call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared in this instance, so any LOAD or EXPAND still queued behind
     * the cancel is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Static so the playlist outlives this service instance, which stops itself once its queue is
     * empty.
     */
    private static Playlist loadedPlaylist;

    public Audio272109_PlaylistManager() {
        super("Audio272109_PlaylistManager");
    }

    public static String getActionPrefix() { return "com.obviZo.Audio272109.PlaylistManager."; }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }
    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent("com.obviZo.Audio272109.PlaylistManager.action.LOAD", null, context, Audio272109_PlaylistManager.class);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
        // without this extra gets a one-day limit (86400000 ms).
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return loadIntent;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works with no running
     * service; returns UNKNOWN when nothing was ever stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences stateInfo = context.getSharedPreferences("com.obviZo.Audio272109.PlaylistManager", Context.MODE_PRIVATE);
        if (stateInfo != null && stateInfo.contains("STATUS")) {
            PlaylistStatus number = PlaylistStatus.valueOf(stateInfo.getString("STATUS", playlistStatus.name()));
            playlistStatus = number;
        }

        return playlistStatus;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel has to be applied here because onHandleIntent only sees this intent after the
        // running job finishes; the intent is still passed to super, so it is queued and later
        // ignored by onHandleIntent.
        if (intent != null) {
            if ("com.obviZo.Audio272109.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is not cancelled, so tearing down the service
        // does not interrupt writing the file.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.obviZo.Audio272109.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist newLoadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading after a cancel is discarded and reported as CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newLoadedPlaylist != null) {
                            if (newLoadedPlaylist != null) {
                                Intent loadSuccessful = new Intent();
                                loadSuccessful.setAction(
                                    "com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadSuccessful.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is replaced only on success; every failure path
                                // keeps the previously loaded playlist.
                                loadedPlaylist = newLoadedPlaylist;
                                loadSuccessful.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
                                    filename);
                                loadSuccessful.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID",
                                    newLoadedPlaylist.id);
                                broadcaster.sendBroadcast(loadSuccessful);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING, or still LOADING when the loader reported failure
                            // without throwing.
                            final Intent notLoadSuccessful = new Intent();
                            notLoadSuccessful.setAction(
                                "com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadSuccessful.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadSuccessful.putExtra("com.obviZo.PlaylistManager.extra.STATUS",
                                status.name());
                            notLoadSuccessful.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
                                filename);
                            broadcaster.sendBroadcast(notLoadSuccessful);
                        }
                    }
                } else {
                    // Reached for a missing or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.obviZo.Audio272109.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copying the static reference keeps the whole expansion on one playlist even if
                // setLoadedPlaylist is called meanwhile.
                final Playlist playlistToExpand = loadedPlaylist;
                String playlistID = null;
                Playlist expanded = null;

                if (playlistToExpand != null) {
                    playlistID = playlistToExpand.id;

                    // Each id defaults to 0 when the extra is absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers supply
                    // all four.
                    int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename)
                        && intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (playlistToExpand != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The builder takes the id and name, and the next lines copy base
                                // URL, extra info, base name and flags, so the expanded playlist
                                // keeps the identity and settings of the one it replaces.
                                expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                                if (expander != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] track_types = resources.getStringArray(trackTypesResId);

                                    expander.baseUrl = playlistToExpand.baseUrl;
                                    expander.extraInfo = playlistToExpand.extraInfo;
                                    expander.baseName = playlistToExpand.baseName;
                                    expander.flags = playlistToExpand.flags;
                                    expanded = expander.addTracks(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }

                    // A CANCELLED_EXPANDING status here means the early cancel branch above
                    // already sent its error, so nothing else is sent.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // The cancellation was already reported above.
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // This receives the expanded playlist.
                            // loadedPlaylist is swapped afterwards.
                            AudioService.notifyPlaylistExpanded(expanded);
                            if (expanded != null) {
                                final Intent expandSuccessful = new Intent();
                                expandSuccessful.setAction(
                                    "com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandSuccessful.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned after AudioService has been notified, so that call runs
                                // while loadedPlaylist still holds the unexpanded playlist.
                                loadedPlaylist = expanded;
                                expandSuccessful.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                                broadcaster.sendBroadcast(expandSuccessful);
                            }
                            if (saveAfter) {
                                // Saving runs after the expanded broadcast, moving status from
                                // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistToExpand.id);
                        }
                    }
                } else {
                    // No playlist is loaded, so playlistID is still null and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.obviZo.Audio272109.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded; a null playlist or a missing or empty
                // filename leads to ERROR_SAVING and an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra(
                    "com.obviZo.PlaylistManager.extra.FILENAME"));
            } else if ("com.obviZo.Audio272109.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is too old, or the file is missing or
     * unreadable; in those cases the reason is left in status for the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist newPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two days before now, age is
                    // 172800000, above the limit, so the result is STALE; a timestamp later than
                    // now gives a negative age, which is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Older than maxAge milliseconds
                        newPlaylist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = loader.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the fresh playlist before onHandleIntent
                        // stores it in loadedPlaylist.
                        AudioService.notifyPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Any failure, whether invalid input or an IOException from the loader, ends in ERROR_SAVING
     * and an error broadcast with the filename; success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlistToSave, final String filename) {
        boolean saved = false;

        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saving loader in the shared field lets onDestroy find it, and because
            // status is SAVING, onDestroy leaves it to finish.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (saved) {
                    broadcastPlaylistSaved(filename);
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcastError and the not-loaded broadcast read the new value;
     * commit writes synchronously, so getStatus sees it as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", status);
    }

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        SharedPreferences stateInfo = getSharedPreferences("com.obviZo.Audio272109.PlaylistManager",
            Context.MODE_PRIVATE);
        if (stateInfo != null) {
            SharedPreferences.Editor stateInfoEditor = stateInfo.edit();
            if (stateInfoEditor != null) {
                stateInfoEditor.putString(key, newStatus.name());
                stateInfoEditor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(playlistSaved);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent operationError = new Intent();
        operationError.setAction("com.obviZo.Audio272109.PlaylistManager.broadcast.ERROR");
        operationError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present, while the filename and playlist id are added only
        // when they are non-null.
        operationError.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            operationError.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            operationError.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(operationError);
    }
}
