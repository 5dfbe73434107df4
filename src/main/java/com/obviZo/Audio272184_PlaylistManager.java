/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a progress status in shared preferences,
 * which the static is...() helpers read. A load reads a file, checks its age and stores the result
 * in the static currentPlaylist. An expand builds a new playlist from that one plus four
 * string-array resources and can go on to save it, while a save writes currentPlaylist to a named
 * file. Cancellation arrives through onStartCommand, which sets flags read by the worker.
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

public class Audio272184_PlaylistManager
    extends IntentService
{
    /**
     * Every action and broadcast name is this prefix plus a suffix, so receivers must match the
     * full concatenated string; getActionPrefix hands the prefix out.
     */
    private static final String ACTION_PREFIX = "com.obviZo.Audio272184.PlaylistManager.";
    static final String ACTION_LOAD = (new StringBuilder()).append(ACTION_PREFIX).append("action.LOAD")
        .toString();
    private static final String ACTION_CANCEL = (new StringBuilder()).append(ACTION_PREFIX).append("action.CANCEL")
        .toString();
    private static final String ACTION_EXPAND = (new StringBuilder()).append(ACTION_PREFIX).append("action.EXPAND")
        .toString();
    private static final String ACTION_SAVE = (new StringBuilder()).append(ACTION_PREFIX).append("action.SAVE")
        .toString();
    static final String BROADCAST_PLAYLIST_LOADED = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.PLAYLIST_LOADED").toString();
    static final String BROADCAST_PLAYLIST_NOT_LOADED = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.PLAYLIST_NOT_LOADED").toString();
    static final String BROADCAST_PLAYLIST_EXPANDED = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.PLAYLIST_EXPANDED").toString();
    static final String BROADCAST_PLAYLIST_SAVED = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.PLAYLIST_SAVED").toString();
    /**
     * Error broadcasts carry the current status name, plus the filename or playlist ID when known,
     * so one receiver can tell the failure causes apart.
     */
    private static final String BROADCAST_ERROR = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.ERROR").toString();
    // Extras use a prefix without the "Audio272184" part
    private static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist, while a missing extra makes
     * onHandleIntent use 86400000 ms, which is 24 hours.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
    /**
     * The stored status outlives the service instance, which lets the static helpers answer
     * without a running service.
     */
    private static final String PREFS = "com.obviZo.Audio272184.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * This field is static, so it is shared by every instance and caller; it is set by a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread to cancel work.
     */
    private volatile com.obviZo.Playlist.PlaylistLoader playlistFile;
    private volatile com.obviZo.Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    public Audio272184_PlaylistManager()
    {
        super("Audio272184_PlaylistManager");
        // UNKNOWN is held only in memory here; nothing reaches preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passing a max age of 0 skips the stale check, so a playlist loaded this way is accepted
     * however old its file is.
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing or unreadable, each with its own status, and
     * also when the loader reports itself cancelled or failed, in which case the status stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The loader is stored in the field before load starts so that a cancel arriving on the
        // main thread can mark it cancelled mid-load.
        playlistFile = new com.obviZo.Playlist.PlaylistLoader();
        if(playlistFile != null)
            try
            {
                // The clock is read before loading, so age is measured from when the request began
                // rather than after a slow read.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long age = now - playlistFile.timestamp;
                    // With maxAgeMillis 86400000 and a timestamp 90000000 ms old, age exceeds the
                    // limit and the result is STALE with null returned; a timestamp in the future
                    // gives a negative age and is also STALE.
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the caller stores it in
                        // currentPlaylist and broadcasts it.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * When the key is absent this returns UNKNOWN, and because saveStatus only writes enum names,
     * valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(PREFS, 0);
        if(sharedpreferences != null && sharedpreferences.contains(PREF_KEY_STATUS))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails straight away with ERROR_SAVING and an
     * error broadcast that may carry a null filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist and is kept in the field; onDestroy leaves it alone
            // while the status is SAVING, so a save in progress is not cut short by the service
            // stopping.
            playlistFile = new com.obviZo.Playlist.PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            else
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * All status changes go through here, so the in-memory field and the persisted value stay the
     * same.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus(PREF_KEY_STATUS, playliststatus);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so a static reader sees the new status
     * once setStatus returns.
     */
    private void saveStatus(String key, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS, 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(key, playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * status is set from construction onward, so status.name() always has a value to send.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value, which changes only in setStatus, so they can still
     * report LOADING or EXPANDING after the service has been destroyed mid-task.
     */
    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast helpers can rely on this
        // manager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING the loader is left running; otherwise an active load or save is marked
        // cancelled, and a builder that is still working or unfinished is cancelled.
        if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = com.obviZo.Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if(playlistExpander != null && (playlistExpander.isExpanding() || !playlistExpander.isFinished()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true as soon as the request starts.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else
            {
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns; it covers the cancelled
                // flag, the loader's own state, or a builder left in the field by an earlier
                // expand on this instance.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else
                if(loaded != null)
                {
                    if(loaded != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is updated before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = loaded;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else
                {
                    // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the loader reported failure without throwing.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            }
            return;
        }
        if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = currentPlaylist;
            if(source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The ID is kept so that the error broadcasts below can name the source playlist even
            // when no new one was built.
            String playlistId = source.id;
            boolean saveAfterExpanding;
            Playlist playlist;
            boolean expanderCancelled;
            // All four resource IDs must name string arrays, because getStringArray throws
            // Resources.NotFoundException for the default of 0.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the follow-up save, but a null one does not, and
            // savePlaylist then rejects it with ERROR_SAVING after the expand has succeeded.
            if("".equals(filename))
                saveAfterExpanding = false;
            else
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            if(source != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The builder is stored in the field before tracks are added so that a cancel
                    // on the main thread can stop it; it carries over the source's ID, name, base
                    // URL, extra info, base name and flags.
                    playlistExpander = new com.obviZo.Playlist.PlaylistBuilder(source.id, source.name);
                    if(playlistExpander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        playlistExpander.baseUrl = source.baseUrl;
                        playlistExpander.extraInfo = source.extraInfo;
                        playlistExpander.baseName = source.baseName;
                        playlistExpander.flags = source.flags;
                        playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        playlist = null;
                    }
                } else
                {
                    playlist = null;
                }
            } else
            {
                playlist = null;
            }
            // Builder cancellation overrides a built result, so a playlist finished after a cancel
            // is thrown away with CANCELLED_EXPANDING.
            expanderCancelled = false;
            if(playlistExpander != null)
                expanderCancelled = playlistExpander.isCancelled();
            if(expanderCancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else
            if(playlist != null)
            {
                // On success the status becomes EXPANDED, AudioService is told, currentPlaylist is
                // replaced and the broadcast goes out; an optional save then moves the status on
                // to SAVING and SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(playlist);
                if(playlist != null)
                {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                if(saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if(ACTION_SAVE.equals(action))
        {
            // savePlaylist sets SAVING again and may switch straight to ERROR_SAVING if no
            // playlist has been loaded or the filename is missing.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else
        {
            // A cancel intent still reaches the queue through super.onStartCommand but does no
            // work here; the cancelling already happened in onStartCommand.
            ACTION_CANCEL.equals(action);
        }
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, which lets a cancel take
     * effect while the worker is busy. The cancelled flag stays set for the rest of this
     * instance's life, so later loads or expands it handles also report cancellation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = com.obviZo.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
