/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * recording each phase as a PlaylistStatus both in a volatile field and in shared preferences so
 * other components can poll it through readStatus. A load reads a file through a PlaylistLoader,
 * keeps it only if it is young enough, stores it in the static currentPlaylist and reports the
 * outcome through local broadcasts. An expand builds a new playlist from currentPlaylist's details
 * plus four string-array resources, and can save it afterwards. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the worker and cancels the active loader or
 * builder; the worker checks for this after each long step.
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

public class Audio272175_PlaylistManager extends IntentService {

    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy; error
     * and not-loaded broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance; a successful load or expansion replaces it,
     * EXPAND uses it as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * These three are volatile because onStartCommand and onDestroy change them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio272175_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio272175_PlaylistManager");
    }




    /**
     * Sets MAX_AGE_MILLISECS to 0, which makes loadPlaylist accept a file of any age, because
     * maxAgeMillis <= 0 skips the age test.
     */
    static Intent loadIntent(Context context, String filename)
    {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio272175_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME",
                filename);
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);

        return intent;
    }


    /**
     * Returns null whenever no playlist is accepted; NOT_FOUND, ERROR_LOADING and STALE are
     * recorded here, but when the loader reports cancelled or failed without throwing, the status
     * stays LOADING as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if ((!loader.isCancelled()) && (!loader.hasFailed())) {
                    long fileAge = now - loader.timestamp;

                    // Example: maxAgeMillis 86,400,000 and a file 90,000,000 ms old gives STALE;
                    // 1,000 ms old gives FRESH; a timestamp later than now gives a negative age
                    // and also STALE unless the check is off.
                    if ((maxAgeMillis <= 0) || ((fileAge >= 0L) && (fileAge <= maxAgeMillis))) {
                        playlist = loader.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller checks for
                        // cancellation.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }




    /**
     * Reads the persisted status, so any component can check it without binding to the service;
     * with no stored key the result is UNKNOWN, and valueOf throws IllegalArgumentException for a
     * stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.obviZo.Audio272175.PlaylistManager", 0);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                ps = PlaylistStatus.valueOf(statusString);
            }
        }

        return ps;
    }


    /**
     * Every action is this prefix plus "action.X" and every broadcast this prefix plus
     * "broadcast.X".
     */
    public static String getActionPrefix() {
        return "com.obviZo.Audio272175.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }




    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
     * error broadcast; success gives SAVED and PLAYLIST_SAVED. The new loader goes into the shared
     * field so a cancel can reach it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field and the preferences are updated together, so the worker's broadcasts and outside
     * readStatus calls agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }


    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = this.getSharedPreferences("com.obviZo.Audio272175.PlaylistManager", 0);
        if (settings != null) {
            SharedPreferences.Editor preferencesEditor = settings.edit();
            if (preferencesEditor != null)
            {
                preferencesEditor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new status as soon as
                // setStatus returns.
                preferencesEditor.commit();
            }
        }
    }


    /**
     * Receivers tell the failed phase from the STATUS extra; FILENAME and PLAYLIST_ID are added
     * only when given.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from outside the
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) ==  PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus check;

        check = readStatus(context);
        if ((check == PlaylistStatus.LOADING) || (check ==  PlaylistStatus.EXPANDING)) return true;
        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus check;

        check = readStatus(context);
        if ((check == PlaylistStatus.SAVING) || (check ==  PlaylistStatus.EXPANDING)) return true;
        return false;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loading loader, or a saving one while the
        // status is no longer SAVING, is marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isExpanding() || !expander.isFinished())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Dispatches on the action; CANCEL needs nothing here because onStartCommand already acted on
     * it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoadingOrExpanding is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 1*24*60*60*1000 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L * 24L * 60L * 60L * 1000);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Even a playlist that loaded is dropped here after a cancel, so
                    // currentPlaylist keeps its previous value.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        if (playlist != null) {
                            Intent intent2 = new Intent();

                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so a receiver
                            // calling getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            intent2.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
                            intent2.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                    }
                    else
                    {
                        // STATUS here can be STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                        // when the loader failed or was cancelled without throwing.
                        Intent intent2 = new Intent();
                        intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        intent2.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
                        intent2.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(intent2);
                    }

                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // A local copy keeps one base for the whole expansion even if setCurrentPlaylist
                // replaces the static meanwhile.
                Playlist baseplaylist = currentPlaylist;
                if (baseplaylist != null) {
                    String errorId = baseplaylist.id;
                    // A missing resource extra leaves 0, which getStringArray cannot resolve, so
                    // it throws Resources.NotFoundException.
                    final int filesEntryID = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesEntryID = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsEntryID = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesEntryID = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one passes through and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter = (("".equals(filename)) ? false : intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, baseplaylist.id);
                        return;
                    }
                    else if (baseplaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(baseplaylist.id, baseplaylist.name);

                            if (expander != null) {
                                final String[] filesFromResource = resources.getStringArray(filesEntryID);
                                final String[] titlesFromResource = resources.getStringArray(titlesEntryID);
                                final String[] descriptionsFromResource = resources.getStringArray(descriptionsEntryID);
                                final String[] trackTypesFromResource = resources.getStringArray(trackTypesEntryID);

                                // Copying these fields keeps the expanded playlist's identity and
                                // settings equal to the base.
                                expander.baseUrl = baseplaylist.baseUrl;
                                expander.extraInfo = baseplaylist.extraInfo;
                                expander.baseName = baseplaylist.baseName;
                                expander.flags = baseplaylist.flags;

                                // The builder takes the base playlist's details; its tracks come from
                                // the resource arrays alone, so a repeated expansion adds none twice.
                                playlist = expander.addTracks(filesFromResource, titlesFromResource, descriptionsFromResource, trackTypesFromResource).build();
                            }
                        }
                    }

                    // The builder may have been cancelled from the main thread while building, so
                    // its result is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, errorId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.notifyPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent2 = new Intent();

                            intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            intent2.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // The save runs after the EXPANDED broadcast, so a failed save sets
                        // ERROR_SAVING after listeners were told of success.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, errorId);
                    }
                }
                else
                {
                    // EXPAND without a current playlist fails with no filename or id in the
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting behind the intent being handled; super then queues it, and onHandleIntent does
     * nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // The flag is set first so the worker sees it even if no loader or builder exists
                // yet.
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
