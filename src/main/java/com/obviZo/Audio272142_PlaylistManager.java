/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and writing every status change to shared preferences so that the static
 * status queries can answer from any component. onHandleIntent dispatches on the intent action.
 * LOAD reads a file through a PlaylistLoader and checks its age. EXPAND rebuilds the current
 * playlist from four string-array resources and can then save it. SAVE writes the current
 * playlist. The static currentPlaylist is shared by all instances and replaced only after a
 * successful load or expand, while onStartCommand handles CANCEL on the main thread by flagging
 * and cancelling whatever loader or builder the worker is using.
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

public class Audio272142_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance; EXPAND and SAVE work from whatever was last
     * stored here, whether by a load, an expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns the loader and builder while onStartCommand and
     * onDestroy read and cancel them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set only by a CANCEL intent, and no line in this class clears it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status, read by sendError and the PLAYLIST_NOT_LOADED
     * broadcast to report why a request ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate, so every send method depends on the service having been created first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio272142_PlaylistManager() {
        super("Audio272142_PlaylistManager");
    }

    /**
     * Puts a maximum age of 0, which turns off the staleness check; if the extra were absent,
     * onHandleIntent would fall back to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.obviZo.Audio272142.PlaylistManager.action.LOAD", null, context, Audio272142_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, when the file is stale, or when reading
     * throws, with status recording which; for example, with maxAge 3600000 and a file saved two
     * hours earlier, age is 7200000 > maxAge, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            PlaylistStatus errorStatus;
            try {
                // The current time is taken before loading, so time spent reading the file does
                // not count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // On cancellation or a reported failure without an exception the status is left
                // unchanged and null is returned; onHandleIntent then checks for cancellation
                // itself.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A non-positive maximum age accepts any saved playlist
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.create(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent replaces currentPlaylist and
                    // sends PLAYLIST_LOADED.
                    AudioService.notifyPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status so receivers can tell it apart from
                // a read error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Lets other components query progress without binding to the service; the result is UNKNOWN
     * when nothing has been stored yet, and valueOf throws IllegalArgumentException if the stored
     * string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.obviZo.Audio272142.PlaylistManager", 0);
        if ((preferences != null) && (preferences.contains("STATUS")))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return "com.obviZo.Audio272142.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips straight to ERROR_SAVING and an error
     * broadcast carrying that name; an IOException falls through to the same path, while success
     * returns before it.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * The field and the stored preference are updated together, and commit writes synchronously,
     * so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void sendPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE, and the file name matches the one readStatus opens.
     */
    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.obviZo.Audio272142.PlaylistManager", 0);
        if (preferences == null)
            return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null)
            return;
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this; the
     * file name and playlist id extras are added only when non-null.
     */
    private void sendError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.obviZo.Audio272142.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as busy for both this query and isSavingOrExpanding, since an EXPAND
     * request can end in a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running; otherwise an active load or save
        // is marked cancelled so the worker thread can see it.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && ((playlistLoader.isLoading()) || (playlistLoader.isSaving())))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((playlistExpander != null) && ((playlistExpander.isExpanding()) || (!playlistExpander.isFinished())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = null;
        // A null intent ends handling without any status change or broadcast.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.obviZo.Audio272142.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is stored before the file name is validated, so isLoadingOrExpanding reports
            // true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
            long age = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName == null) || ("".equals(fileName))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(fileName, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(fileName, age);
            // Cancellation is checked after the load because CANCEL can arrive on the main thread
            // mid-load, and it wins even over a successful result; the builder is checked too
            // because its field keeps the builder from an earlier EXPAND in this instance.
            if ((cancelled) || ((playlistLoader != null) && (playlistLoader.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(fileName, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Replaced only on success, so a failed or stale load keeps the previous
                    // playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
                return;
            }
            // The status extra tells receivers the reason, such as STALE, NOT_FOUND or
            // ERROR_LOADING, or LOADING when the loader failed without throwing.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", fileName);
            broadcaster.sendBroadcast(notLoadedIntent);
            return;
        } else if ("com.obviZo.Audio272142.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Taken once into a local, so a concurrent setCurrentPlaylist cannot change the source
            // partway through the expansion.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null) {
                String playlistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                fileName = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                // A null file name passes the empty-string test, so a save can still be requested,
                // and savePlaylist then reports ERROR_SAVING.
                boolean savePlaylist = (!"".equals(fileName)) && (intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the source's id and name, and the fields copied
                        // next, but gets its tracks only from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistExpander != null) {
                            String files[] = resources.getStringArray(filesResId);
                            String titles[] = resources.getStringArray(titlesResId);
                            String descriptions[] = resources.getStringArray(descriptionsResId);
                            String trackTypes[] = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = playlistExpander;
                            builder.baseUrl = sourcePlaylist.baseUrl;
                            builder.extraInfo = sourcePlaylist.extraInfo;
                            builder.baseName = sourcePlaylist.baseName;
                            builder.flags = sourcePlaylist.flags;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled from onStartCommand wins over any playlist it managed to
                // build.
                if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.obviZo.Audio272142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, so receivers learn of the
                    // expansion even if the save fails; the status then moves through SAVING to
                    // SAVED or ERROR_SAVING.
                    if (savePlaylist) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
        } else if ("com.obviZo.Audio272142.PlaylistManager.action.SAVE".equals(action)) {
            // When currentPlaylist is null, savePlaylist ends with ERROR_SAVING and an error
            // broadcast.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME"));
            return;
        } else if ("com.obviZo.Audio272142.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so cancellation takes effect while the
        // worker is busy; the CANCEL intent still goes to super, is queued, and onHandleIntent
        // ignores it.
        if ((intent != null) && ("com.obviZo.Audio272142.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation checks for
            // the loader and the builder.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
