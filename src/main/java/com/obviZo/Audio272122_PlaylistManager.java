/*
 * Runs playlist load, expand and save requests as queued intents on one background worker, and
 * reports each outcome through in-process local broadcasts. Callers build intents with the ACTION_
 * and EXTRA_ keys. onHandleIntent picks the branch: loadPlaylist and savePlaylist drive a
 * Playlist.PlaylistLoader, and the expand branch drives a Playlist.PlaylistBuilder over the
 * current playlist. Each step records a PlaylistStatus in a volatile field, which error broadcasts
 * carry, and in shared preferences, which the static getStatus helpers read from other components.
 * A successful load or expand broadcast also makes that playlist the static current playlist,
 * which expand and save then read.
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

public class Audio272122_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from ACTION_PREFIX in the static block below, while
     * extra keys use the different EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.obviZo.Audio272122.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.obviZo.PlaylistManager.";
    static String ACTION_LOAD;
    static String ACTION_EXPAND;
    static String ACTION_SAVE;
    static String ACTION_CANCEL;

    static String BROADCAST_PLAYLIST_LOADED;
    static String BROADCAST_PLAYLIST_NOT_LOADED;
    static String BROADCAST_PLAYLIST_EXPANDED;
    static String BROADCAST_PLAYLIST_SAVED;
    static String BROADCAST_ERROR;

    static String EXTRA_FILENAME;
    static String EXTRA_PLAYLIST_ID;
    static String EXTRA_STATUS;
    static String EXTRA_MAX_AGE_MILLISECS;
    static String EXTRA_FILES_RES_ID;
    static String EXTRA_TITLES_RES_ID;
    static String EXTRA_DESCRIPTIONS_RES_ID;
    static String EXTRA_TRACK_TYPES_RES_ID;
    static String EXTRA_SAVE_AFTER_EXPANDING;

    /**
     * The last status is kept here under the key STATUS, so it can be read without a running
     * service instance.
     */
    private static final String PREFERENCES_FILENAME
            = "com.obviZo.Audio272122.PlaylistManager";
    /**
     * Static, so it outlives each service instance; broadcastPlaylist and setCurrentPlaylist set
     * it, and the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    /**
     * These four fields are volatile because onHandleIntent assigns them on the worker thread
     * while onStartCommand and onDestroy read them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    static {
        ACTION_LOAD = ACTION_PREFIX.concat("action.LOAD");
        ACTION_EXPAND = ACTION_PREFIX.concat("action.EXPAND");
        ACTION_SAVE = ACTION_PREFIX.concat("action.SAVE");
        ACTION_CANCEL = ACTION_PREFIX.concat("action.CANCEL");

        BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED");
        BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED");
        BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED");
        BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED");
        BROADCAST_ERROR = ACTION_PREFIX.concat("broadcast.ERROR");


        EXTRA_FILENAME = EXTRA_PREFIX.concat("extra.FILENAME");
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX.concat("extra.PLAYLIST_ID");
        EXTRA_STATUS = EXTRA_PREFIX.concat("extra.STATUS");
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS");

        EXTRA_FILES_RES_ID = EXTRA_PREFIX.concat("extra.FILES_RES_ID");
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX.concat("extra.TITLES_RES_ID");
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID");
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID");
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING");
    }

    public Audio272122_PlaylistManager() {

        super("Audio272122_PlaylistManager");

    }

    public static String getActionPrefix() {

        return ACTION_PREFIX;

    }

    /**
     * Reads the persisted status rather than the instance field, so any component with a context
     * can call it; returns UNKNOWN when nothing has been stored. The stored text goes through
     * valueOf, so it must be a constant name, which is what putStatus writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {

            String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusName);

        }

        return status;

    }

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

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age loads;
     * without this extra, onHandleIntent defaults to one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272122_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here so it exists before the first intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Runs on the IntentService worker thread one intent at a time, in arrival order, so a save
     * queued after a load sees the playlist that the load made current.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {

            return;

        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            Playlist playlist = null;

            if (filename != null && !"".equals(filename)) {

                playlist = loadPlaylist(filename, maxAgeMillisecs);

            } else {

                // A null or empty name is rejected before any loader exists; the error broadcast
                // carries ERROR_LOADING because setStatus runs first.
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;

            }

            // Checked after the read because a cancel intent can arrive on the main thread at any
            // time during it, and onStartCommand cancels both the loader and the builder.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

            } else if (playlist == null) {

                // With no playlist and no cancel, the broadcast carries the reason left in status:
                // NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist, or still LOADING when the
                // loader reported failure.
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcast);

            } else {

                broadcastPlaylist(playlist, BROADCAST_PLAYLIST_LOADED, filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Expanding needs a playlist already loaded or set; without one, the final else
            // reports ERROR_EXPANDING with no id.
            final Playlist loadedPlaylist = getCurrentPlaylist();

            if (loadedPlaylist != null) {

                // Kept up front so the cancel and error broadcasts below can name the playlist
                // even when nothing is built.
                final String loadedPlaylistId = loadedPlaylist.id;

                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, loadedPlaylist.id);

                    return;

                } else if (loadedPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The builder takes the loaded playlist's id and name, and the lines below
                        // carry over baseUrl, extraInfo, baseName and flags before the resource
                        // tracks are added.
                        expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);

                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);

                            final String[] titles = resources.getStringArray(titlesResId);

                            final String[] descriptions = resources.getStringArray(descriptionsResId);

                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.baseUrl = loadedPlaylist.baseUrl;
                            expander.extraInfo = loadedPlaylist.extraInfo;
                            expander.baseName = loadedPlaylist.baseName;
                            expander.flags = loadedPlaylist.flags;

                            playlist = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();

                        }

                    }

                }

                // Checked on the builder itself, since onStartCommand may have called
                // expander.cancel() during addTracks or build.
                if (expander != null && expander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, loadedPlaylistId);

                } else if (playlist != null) {

                    // Order matters here. Status becomes EXPANDED, AudioService is told, and the
                    // broadcast makes the playlist current before it is saved. A failed save then
                    // changes status to ERROR_SAVING but leaves the expanded playlist current.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.notifyPlaylistExpanded(playlist);

                    broadcastPlaylist(playlist, BROADCAST_PLAYLIST_EXPANDED, null);

                    if (saveAfterExpanding) {

                        savePlaylist(playlist, filename);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, loadedPlaylistId);

                }

            } else {

                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

            }

        } else if (ACTION_SAVE.equals(action)) {

            // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING when there is
            // none or when the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            final String filename =
                    intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(getCurrentPlaylist(), filename);

        } else if (ACTION_CANCEL.equals(action)) {

            // Handled in onStartCommand.

        }

    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent still goes to super and later
     * reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {

            // The flag stays set for the rest of this instance; the loader's state and the builder
            // are also cancelled directly so work already under way can see it.
            cancelled = true;

            if (loader != null) {

                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }

            if (expander != null) {

                expander.cancel();

            }

            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader that is loading or saving is cancelled, except while status is SAVING, so a save in
     * progress is left to finish. A builder that is still expanding or not finished is cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {

            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        }

        if (expander != null && (expander.isExpanding() || !expander.isFinished())) {

            expander.cancel();

        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the file was read and is fresh enough; otherwise it returns
     * null, with status saying why, except after a loader cancel or failure, which leaves status
     * unchanged. The time is taken before the read, so the read's own duration does not count
     * toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field so onStartCommand and onDestroy can cancel it during the read.
        loader = new Playlist.PlaylistLoader();

        if (loader == null) {

            return null;

        }

        try {

            long currentTime = System.currentTimeMillis();

            loader.load(this, filename);

            if (loader.isCancelled() || loader.hasFailed()) {

                return null;

            }

            long ageMillisecs = currentTime - loader.timestamp;

            // A max age of zero or less accepts any age; otherwise the age must lie in 0..max.
            // With the one-day default, a file stamped 3600000 ms ago is FRESH, one stamped
            // 90000000 ms ago is STALE, and a timestamp later than now gives a negative age and is
            // STALE too.
            if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {

                playlist = loader.create(this);

                setStatus(PlaylistStatus.FRESH);

                // Only a fresh file becomes a Playlist and is reported to AudioService; a stale
                // one is read but discarded.
                AudioService.notifyPlaylistLoaded(playlist);

            } else {

                setStatus(PlaylistStatus.STALE);

            }

        } catch (FileNotFoundException e) {

            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);

        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

            return;

        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist for writing and is stored in the field so onStartCommand
        // can cancel it; onDestroy leaves it alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null) {

            return;

        }

        try {

            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(filename);

        } catch (IOException e) {

            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);

        }

    }

    /**
     * Updates the field read by broadcastError and by the NOT_LOADED broadcast, and commits the
     * same value for getStatus. Callers set the status before broadcasting, so each broadcast
     * carries the new value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        putStatus("STATUS", status);

    }

    /**
     * Adds the playlist id, and the filename when one is given; the currentPlaylist assignment
     * here is what makes a loaded or expanded playlist current. A null playlist sends nothing.
     */
    private void broadcastPlaylist(Playlist playlist, String name, String filename) {

        if (playlist != null) {

            final Intent broadcast = new Intent();
            broadcast.setAction(name);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            if (filename != null) {

                broadcast.putExtra(EXTRA_FILENAME, filename);

            }
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(broadcast);

        }

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * Carries the current status so receivers can tell which step failed; the filename and id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {

            broadcast.putExtra(EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {

            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcastManager.sendBroadcast(broadcast);

    }

    /**
     * commit() writes synchronously on the calling thread, so the value is stored before the
     * broadcast that follows.
     */
    private void putStatus(String key, PlaylistStatus value) {

        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString(key, value.name());
                editor.commit();

            }

        }

    }

}
