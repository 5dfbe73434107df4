/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It records each phase as a PlaylistStatus in a private SharedPreferences file and reports
 * outcomes through local broadcasts. onHandleIntent picks a path from the intent action. Loading
 * reads a file through Playlist.PlaylistLoader and may reject it by age. Expanding rebuilds the
 * static currentPlaylist from four string-array resources through Playlist.PlaylistBuilder, and
 * saving writes currentPlaylist to a named file. Cancel intents are caught in onStartCommand,
 * which flags the running loader and builder instead of waiting in the queue, and the static
 * readStatus helpers let other components poll the stored status.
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

public class Audio272125_PlaylistManager extends IntentService
{
    static final String ACTION_EXPAND_PLAYLIST = "com.obviZo.Audio272125.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.obviZo.Audio272125.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = "com.obviZo.Audio272125.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.obviZo.Audio272125.PlaylistManager.action.CANCEL";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.obviZo.Audio272125.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER = "com.obviZo.Audio272125.PlaylistManager";
    static final String PREFS_PREFIX = "com.obviZo.Audio272125.PlaylistManager.";
    /**
     * Static, so it is shared by every instance and the static accessors. A successful load or
     * expansion replaces it, and expand and save read it, so those two need a prior load or
     * setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class clears it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Written on the worker thread but also reached from onStartCommand and onDestroy on the main
     * thread, which mark it cancelled while work is in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status. setStatus also persists it, so readStatus can see it from
     * other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio272125_PlaylistManager()
    {
        super("Audio272125_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
     * accepted. A load intent without this extra gets the one-day default in onHandleIntent
     * instead.
     */
    static Intent createLoadIntent(Context context, String string)
    {
        Intent foo = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio272125_PlaylistManager.class);
        foo.putExtra(EXTRA_FILENAME, string);
        foo.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return foo;
    }

    /**
     * Returns null on cancel, loader failure, staleness or an I/O exception. Only the last three
     * change the status; on success it sets FRESH and notifies AudioService before returning. The
     * loader is kept in the field so a cancel can reach it mid-load.
     */
    private Playlist loadPlaylist(String string, long ul)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so the age is measured against the time of
                // the request.
                long l = System.currentTimeMillis();
                loader.load(this, string);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // a positive max age rejects files older than it (or dated in the future)
                long l2 = l - loader.timestamp;
                // With ul = 86,400,000 (the one-day default), a file stamped 90,000,000 ms before
                // the load gives l2 = 90,000,000 > ul and ends as STALE. A max age of 0 skips the
                // test entirely.
                if ((ul > 0) && ((l2 < 0) || (l2 > ul))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.create(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.notifyPlaylistLoaded(playlist);
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        SharedPreferences foo = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if ((foo != null) && (foo.contains(STATUS))) {
            stat = PlaylistStatus.valueOf(foo.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return stat;
    }

    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio272125_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty file name falls through to ERROR_SAVING and an error
     * broadcast, and so does an IOException from the loader's save. Only a completed save
     * broadcasts PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String string) {
        if ((playlist != null) && (string != null) && (!"".equals(string))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, string);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(string);
                return;
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(string, null);
    }

    /**
     * Every status change is persisted at once so that the static is… helpers see it from outside
     * this service.
     */
    private void setStatus(PlaylistStatus stat) {
        status = stat;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(String string) {
        Intent foo = new Intent();
        foo.setAction(BROADCAST_PLAYLIST_SAVED);
        foo.addCategory(Intent.CATEGORY_DEFAULT);
        foo.putExtra(EXTRA_FILENAME, string);
        broadcastManager.sendBroadcast(foo);
    }

    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * next step, such as a broadcast, runs.
     */
    private void saveStatus(String string, PlaylistStatus stat) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor foo = preferences.edit();
            if (foo != null) {
                foo.putString(string, stat.name());
                foo.commit();
            }
        }
    }

    /**
     * The current status name goes with every error, so receivers can tell which phase failed. The
     * file name and playlist id extras are added only when non-null.
     */
    private void broadcastError(String string, String string2)
    {
        Intent foo = new Intent();
        foo.setAction(BROADCAST_ERROR);
        foo.addCategory(Intent.CATEGORY_DEFAULT);
        foo.putExtra(EXTRA_STATUS, status.name());
        if (string != null)
            foo.putExtra(EXTRA_FILENAME, string);
        if (string2 != null)
            foo.putExtra(EXTRA_PLAYLIST_ID, string2);
        broadcastManager.sendBroadcast(foo);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the persisted status, not the instance field, so they work without a
     * reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus stat = readStatus(contextWrapper);
        return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager keeps these broadcasts inside the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On shutdown, a load or save still running is marked cancelled, except while status is
        // SAVING.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The builder is cancelled if it is still expanding or has not finished.
        if ((playlistBuilder != null) && (playlistBuilder.isExpanding() || !playlistBuilder.isFinished())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent foo)
    {
        if (foo != null) {
            String string = foo.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(string)) {
                // LOADING is stored before the extras are checked, so a missing file name still
                // ends as ERROR_LOADING rather than staying LOADING.
                setStatus(PlaylistStatus.LOADING);
                String string2 = foo.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms,
                // one day.
                long ul = foo.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((string2 != null) && (!("".equals(string2)))) {
                    Playlist playlist = loadPlaylist(string2, ul);
                    // Cancellation takes precedence over a result: if a cancel was flagged, any
                    // loaded playlist is discarded and CANCELLED_LOADING is sent as an error
                    // broadcast.
                    if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(string2, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, string2);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the loader reported failure
                        // without an exception.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, string2);
                        broadcastManager.sendBroadcast(intent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(string2, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(string)) {
                // Expansion starts from currentPlaylist. With none set, it ends at once as
                // ERROR_EXPANDING and an error broadcast with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio272125_PlaylistManager.currentPlaylist;
                Resources resources = null;
                String string2 = null;
                Playlist pl = null;
                if (playlist != null) {
                    string2 = playlist.id;
                    // All four array ids must be supplied. The 0 default names no resource, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int i = foo.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int i2 = foo.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int i3 = foo.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int i4 = foo.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String string3 = foo.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the flag. A null file name passes this test,
                    // but savePlaylist then reports ERROR_SAVING.
                    boolean bl = (!"".equals(string3)) && (foo.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            resources = getResources();
                            if (resources != null) {
                                // The builder takes id, name, base URL, base name, extra info and
                                // flags from the current playlist. Its tracks come from the four
                                // resource arrays, passed to addTracks as files, titles,
                                // descriptions and track types.
                                playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                                if (playlistBuilder != null) {
                                    String[] arrstring = resources.getStringArray(i);
                                    String[] arrstring2 = resources.getStringArray(i2);
                                    String[] arrstring3 = resources.getStringArray(i3);
                                    String[] arrstring4 = resources.getStringArray(i4);
                                    playlistBuilder.baseUrl = playlist.baseUrl;
                                    playlistBuilder.extraInfo = playlist.extraInfo;
                                    playlistBuilder.baseName = playlist.baseName;
                                    playlistBuilder.flags = playlist.flags;
                                    pl = playlistBuilder.addTracks(arrstring, arrstring2, arrstring3, arrstring4).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled during the build takes precedence over a built playlist.
                    if ((playlistBuilder != null) && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, string2);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first, then currentPlaylist is replaced before
                        // the broadcast, so receivers read the expanded playlist.
                        AudioService.notifyPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(intent);
                        }
                        // The optional save runs in this same worker call, after EXPANDED has been
                        // broadcast, and moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        if (bl) {
                            savePlaylist(pl, string3);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, string2);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(string)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist.
                savePlaylist(Audio272125_PlaylistManager.currentPlaylist, foo.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(string);
            }
        }
    }

    @Override
    public int onStartCommand(Intent foo, int i, int i2)
    {
        // cancellation is handled here, before the intent is queued for the worker thread
        if ((foo != null) && (ACTION_CANCEL.equals(foo.getAction()))) {
            // Later load and expand requests on this instance also see this flag and end as
            // cancelled.
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy, which again cancels any loader or builder still
            // running.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent
        // like any other.
        return super.onStartCommand(foo, i, i2);
    }
}
