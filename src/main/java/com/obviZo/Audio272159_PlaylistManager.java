/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, picking the branch from the intent's action string. Each step records progress through
 * setStatus, which keeps the status in a volatile field and also commits it to shared preferences,
 * so the static query helpers can read it from any context. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A loaded or expanded playlist becomes the
 * static currentPlaylist, which EXPAND and SAVE then work on, so a LOAD or setCurrentPlaylist has
 * to come first. CANCEL is acted on in onStartCommand on the main thread by flagging the running
 * loader and expander, which the worker checks after each step.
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

public class Audio272159_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance; null until a LOAD, an EXPAND or
     * setCurrentPlaylist stores a playlist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;
    /**
     * Set only by CANCEL and never reset here, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Besides being persisted, this value is what the error and not-loaded broadcasts report as
     * the status name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getActionPrefix() { return ("com.obviZo.Audio272159.PlaylistManager."); }

    public Audio272159_PlaylistManager()
    {
        // The name passed to super becomes the name of the IntentService worker thread.
        super("Audio272159_PlaylistManager");
    }

    /*
    * Builds the intent to pass to startService() so that the background thread loads the playlist file.
    * */
    static Intent createLoadIntent(Context context, String filename)
    {
        // The explicit component makes this intent start this service, and the action selects the
        // LOAD branch of onHandleIntent.
        Intent intent = new Intent("com.obviZo.Audio272159.PlaylistManager.action.LOAD", null, context, Audio272159_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
        return intent;
    }

    /*
    * Loads the playlist file; the result is broadcast by the ACTION_LOAD handler with filename and
    * playlistId
    * */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Stays null for every outcome except a fresh, successful load: cancelled, failed, stale,
        // missing file or I/O error.
        Playlist playlist = null;

        // Kept in the field rather than a local so a CANCEL arriving mid-load can mark this loader
        // as cancelled.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // Taken before the file is read, so the age is measured from when loading started.
                long now = System.currentTimeMillis();

                // Open the playlist file first, then decide from its age whether it is worth reading
                loader.load(this, filename);

                // A cancelled or failed loader sets no new status here, so the status stays
                // LOADING and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // A limit of zero or less accepts any age; otherwise the age must lie in [0,
                    // max]. With max 86,400,000 and a timestamp 3,600,000 ms old the playlist is
                    // FRESH, while one 90,000,000 ms old, or stamped later than now, is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis))
                    {
                        playlist = loader.create(this);
                        // The status becomes FRESH before AudioService is told, so anything it
                        // does can already read the new status.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // The LOAD handler's PLAYLIST_NOT_LOADED broadcast then reports NOT_FOUND as its
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return (playlist);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Mode 0 is Context.MODE_PRIVATE; saveStatus writes to the same preferences file under the
        // same STATUS key.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.obviZo.Audio272159.PlaylistManager", 0);

        if (preferences != null && preferences.contains("STATUS"))
        {
            // When no status has been saved yet, UNKNOWN is returned.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Lets other code supply the playlist that later EXPAND and SAVE intents act on, without
     * running a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Turns true only after a save that did not throw; any other path ends in ERROR_SAVING.
        boolean status = false;

        // A null playlist, a null filename or an empty filename skips the save entirely and falls
        // through to the error branch.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping this playlist, so a CANCEL or onDestroy
            // during the save flags this object.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                // SAVED is stored before the broadcast so receivers reading the persisted status
                // already see it.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                status = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
            }
        }

        if (!status)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast omits the filename extra when the filename is null.
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() { return (currentPlaylist); }

    /**
     * The status is read from the shared preferences.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        // These checks read the persisted value, so they report the last status set even after the
        // service has stopped.
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because the broadcast methods read it for their status extra.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences preferences = getSharedPreferences("com.obviZo.Audio272159.PlaylistManager", 0);

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());

                // commit() writes to disk synchronously on the calling thread, so the status is
                // persisted before setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.obviZo.Audio272159.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failing status just before calling this, so receivers get that status
        // name.
        intent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            intent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.obviZo.Audio272159.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers registered inside this
        // app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // if playlist is being saved, let it run its course
        if (status != PlaylistStatus.SAVING)
        {
            // Only a loader still loading or saving is flagged; the check above leaves a loader
            // untouched while the status is SAVING.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled while it is expanding or not yet finished.
        if (expander != null && (expander.isExpanding() || !expander.isFinished()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.obviZo.Audio272159.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is stored before the filename is checked, so even a rejected request
                // first passes through LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86,400,000 ms (24 hours); createLoadIntent
                // always sends 0, which accepts any age.
                long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                boolean loaded = false;

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel flag on the service, the loader or the expander turns the result
                    // into CANCELLED_LOADING even if a playlist was read, and currentPlaylist is
                    // then left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            loaded = true;

                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obviZo.Audio272159.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast so receivers can fetch it through
                            // getCurrentPlaylist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (!loaded)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.obviZo.Audio272159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader failed.
                            broadcastIntent.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.obviZo.Audio272159.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // The expansion starts from a snapshot of currentPlaylist, which is replaced only
                // when the expansion succeeds.
                Playlist playlist = currentPlaylist, newPlaylist = null;

                if (playlist != null)
                {
                    String playlistId = playlist.id;

                    // Resource IDs of the string arrays that make up the expanded playlist
                    int filesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedFilename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag set and a filename other than the empty string; a
                    // missing filename still passes this check, and savePlaylist then ends in
                    // ERROR_SAVING.
                    boolean save = ((!"".equals(expandedFilename)) && intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    // A cancel already received aborts before any resources are read, reporting
                    // the id of the source playlist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            Resources resources = getResources();

                            if (resources != null)
                            {
                                // The new builder keeps the source playlist's id and name, so the
                                // expanded playlist is broadcast under the same id.
                                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] types = resources.getStringArray(trackTypesResId);

                                    // The source playlist's base URL, extra info, base name and
                                    // flags carry over to the expanded one.
                                    expander.baseUrl = playlist.baseUrl;
                                    expander.extraInfo = playlist.extraInfo;
                                    expander.baseName = playlist.baseName;
                                    expander.flags = playlist.flags;

                                    newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during build() makes the whole expansion
                    // CANCELLED_EXPANDING even when a playlist was produced.
                    if (expander == null || !expander.isCancelled())
                    {
                        if (newPlaylist != null)
                        {
                            // EXPANDED is stored first; when saving follows, savePlaylist moves
                            // the status on to SAVING and then to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.notifyPlaylistExpanded(newPlaylist);

                            if (newPlaylist != null)
                            {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.obviZo.Audio272159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaced before the broadcast so receivers and a following SAVE
                                // see the expanded playlist.
                                currentPlaylist = newPlaylist;

                                broadcastIntent.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (save)
                            {
                                savePlaylist(newPlaylist, expandedFilename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.obviZo.Audio272159.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");

                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if ("com.obviZo.Audio272159.PlaylistManager.action.CANCEL".equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so a CANCEL takes effect at
        // once instead of waiting in the queue behind the work it cancels.
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.obviZo.Audio272159.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stops the service, so onDestroy runs and flags any loader or expander that is
                // still active.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent; there a CANCEL
        // reaches its empty branch.
        return (super.onStartCommand(intent, flags, startId));
    }
}
