/*
 * Runs playlist load, expand, save and cancel requests as intents on the IntentService worker
 * thread, and reports each outcome through in-process LocalBroadcastManager broadcasts. Progress
 * is kept as a PlaylistStatus in two places: the status field and a private SharedPreferences
 * file. The static is* queries read the persisted copy from any ContextWrapper, so they need no
 * service instance. The loaded or expanded Playlist is held in a static field that other classes
 * read and set. A CANCEL intent is handled in onStartCommand on the calling thread, where it sets
 * volatile flags and loader or builder state that onHandleIntent checks once a load or expansion
 * returns.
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
 * An IntentService used to load, and later save, playlists.
 */
public class Audio272149_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and is shared with the rest of the package;
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded replace it before sending.
     */
    private static Playlist currentPlaylist = null;

    // Some commonly-used prefixes, eg, for actions and broadcasts.
    private static final String PREFIX = "com.obviZo.Audio272149.";
    /**
     * Actions are built as ACTION_PREFIX + "action.LOAD" and so on, and broadcasts as
     * ACTION_PREFIX + "broadcast.ERROR" and so on; extra keys use the separate EXTRA_PREFIX, which
     * lacks the "Audio272149." segment.
     */
    private static final String ACTION_PREFIX = PREFIX + "PlaylistManager.";
    // Prefix for intent extras.
    private static final String EXTRA_PREFIX = "com.obviZo.PlaylistManager.";

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; only a CANCEL intent sets it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcasts read it for their STATUS extra, while
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Hold the most recent loader and builder so that onStartCommand and onDestroy can cancel work
     * that onHandleIntent is running; savePlaylist also reuses loader for writing.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    /**
     * The action prefix without its trailing dot, eg
     * "com.obviZo.Audio272149.PlaylistManager".
     */
    private static final String PREFERENCES_FILENAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    /**
     * Set in onCreate; every broadcast method depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager = null;

    public Audio272149_PlaylistManager() {
        super("Audio272149_PlaylistManager");
    }

    /**
     * Lets other classes build action and broadcast strings, eg getActionPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }

    // Returns null if there's not already a current playlist.
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * These read the persisted status, so they reflect the last setStatus call of any instance, or
     * UNKNOWN before the first one.
     */
    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is set to 0, which makes loadPlaylist skip the staleness check; an intent
     * lacking the extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
                context, Audio272149_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left running: the loader is marked CANCELLED only while it is loading
     * or saving and the status is something other than SAVING, and a builder that is still
     * expanding or unfinished is cancelled.
     */
    @Override
    public void onDestroy() {
        // Go ahead and cancel any current loads..
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isLoading() || loader.isSaving())) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

        // And any expansions..
        if (expander != null && (expander.isExpanding() || !expander.isFinished()))
                    expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing and leaves the status unchanged.
        if (intent == null) return;

        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // The status becomes LOADING before any checks, so getStatus reports it while the file
            // is read.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
            // 86400000 ms = 24 × 60 × 60 × 1000, one day.
            final long maxAge = intent.getLongExtra(
                    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename != null && !"".equals(filename)) {
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel that arrives during the
                // load wins over any playlist it returned and is reported as CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The STATUS extra carries whatever loadPlaylist last set, eg NOT_FOUND,
                    // STALE, ERROR_LOADING, or LOADING when the loader reported failure.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
                    broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null or empty filename is reported as ERROR_LOADING without touching the file
                // system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            // Expansion builds on the current playlist, so without one there is nothing to expand.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId = playlist.id;

            // Each id names a string-array resource; an absent extra defaults to 0.
            int fileNamesResId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.FILES_RES_ID", 0 /* resid */);
            int titlesResId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.TITLES_RES_ID", 0 /* resid */);
            int descriptionsResId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0 /* resid */);
            int trackTypesResId = intent.getIntExtra(
                    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0 /* resid */);

            String filename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
            // Only an empty string disables saving here; a null filename with the flag set still
            // reaches savePlaylist, which reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);

            // playlist is reassigned to the built result, which AudioService and the broadcast get.
            Resources res = null;
            if (cancelled) {
                playlist = null;
            } else if (playlist == null || (res = getResources()) == null) {
                playlist = null;
            } else {
                // The builder takes the playlist's id and name and copies its base URL, extra
                // info, base name and flags, so only the tracks come from the four arrays.
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                if (expander != null) {
                    final String[] fileNames = res.getStringArray(
                            fileNamesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(
                            descriptionsResId);
                    final String[] trackTypes = res.getStringArray(
                            trackTypesResId);
                    expander.baseUrl = playlist.baseUrl;
                    expander.extraInfo = playlist.extraInfo;
                    expander.baseName = playlist.baseName;
                    expander.flags = playlist.flags;
                    playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }
            }

            // As with loading, a cancel wins over a built result; playlistId was captured earlier
            // so the error broadcasts can name the playlist even when playlist is null.
            if (cancelled || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                // The result is announced and made current before any save, so after a save the
                // persisted status is SAVED or ERROR_SAVING rather than EXPANDED.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist, filename);
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(
                    EXTRA_PREFIX + "extra.FILENAME");
            // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), filename);
        } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Cancellation is handled in onStartCommand().
            ;
        }
    }

    /**
     * IntentService handles intents one at a time on its worker, so a CANCEL queued normally would
     * wait behind the very work it targets; it is intercepted here, on the main thread, before
     * being passed on.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(
                intent.getAction())) {
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // builder still running.
            stopSelf();
        }
        // The CANCEL intent is still passed on; if it reaches onHandleIntent, that branch does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // Loads the playlist from the given file. If maxAgeMillisecsAsLong is > 0 and the
    // loaded data is older than that (or dated in the future), the playlist is
    // considered stale and null is returned.
    private Playlist loadPlaylist(String filename, long maxAgeMillisecsAsLong) {
        // The loader is stored in the field before loading so that a concurrent CANCEL can mark
        // it.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;
        PlaylistStatus status;
        try {
            // The clock is read before load, so time spent reading the file does not add to the
            // age.
            final long nowMillisecs = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) return null;

            // With a max age of 86400000, now = 100000000 and timestamp = 20000000 give an age of
            // 80000000, which is fresh; timestamp = 101000000 gives -1000000, a future date, so
            // the result is STALE.
            final long ageMillisecs = nowMillisecs - loader.timestamp;
            if (maxAgeMillisecsAsLong > 0 && (ageMillisecs < 0
                    || ageMillisecs > maxAgeMillisecsAsLong)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // All looks good.
            final Playlist playlist = loader.create(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught first because it is a subclass of IOException, and
            // it gets its own NOT_FOUND status.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return null;
    }

    // Returns UNKNOWN if there has been no status saved.
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the copy that saveStatus writes under the key "STATUS" in the PREFERENCES_FILENAME
        // file; valueOf throws IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;  // default
        final SharedPreferences sp = context.getSharedPreferences(
                PREFERENCES_FILENAME, Context.MODE_PRIVATE );
        if (sp != null && sp.contains("STATUS")) {
            final String statusAsString = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusAsString);
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist the status so that getStatus() can read it.
        saveStatus("STATUS", status);
    }

    /**
     * Shared error broadcast for all three actions; FILENAME and PLAYLIST_ID are added only when
     * non-null, and STATUS carries the status set just before, eg CANCELLED_LOADING or
     * ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist playlist, String filename) {
        if (playlist == null) return;
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is replaced before sending, so a receiver that calls getCurrentPlaylist
        // sees the new playlist.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist == null) return;
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Same ordering as the expanded broadcast; this one also carries FILENAME.
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // savedOk stays false if save throws, which routes control to the ERROR_SAVING branch
        // below.
        boolean savedOk = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist for writing and is stored in the field, where a CANCEL can
        // mark it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            savedOk = true;
        } catch(IOException e) {
            e.printStackTrace();
        }
        if (!savedOk) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * dir is used as the preference key, and only "STATUS" is passed; commit writes synchronously,
     * so a getStatus call straight afterwards sees the new value.
     */
    private void saveStatus(String dir, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences( PREFERENCES_FILENAME, MODE_PRIVATE);
        if (sp == null) return;
        final SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;
        editor.putString(dir, status.name());
        editor.commit();  // without this, changes are lost.
    }

}
