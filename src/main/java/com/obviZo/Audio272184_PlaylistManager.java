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
 * Background worker that loads, expands and saves the current playlist one intent at a time,
 * reporting each outcome by local broadcast. Every status change is also persisted so other
 * components can query it without binding.
 */
public class Audio272184_PlaylistManager
    extends IntentService
{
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
    private static final String BROADCAST_ERROR = (new StringBuilder()).append(ACTION_PREFIX)
        .append("broadcast.ERROR").toString();
    // Extras use a prefix without the "Audio272184" part
    private static final String EXTRA_FILENAME = "com.obviZo.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.obviZo.PlaylistManager.extra.STATUS";
    private static final String PREFS = "com.obviZo.Audio272184.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives this service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these on the worker thread.
     */
    private volatile com.obviZo.Playlist.PlaylistLoader playlistFile;
    private volatile com.obviZo.Playlist.PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status;
    private volatile boolean cancelled;

    public Audio272184_PlaylistManager()
    {
        super("Audio272184_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent newLoadIntent(Context context, String s)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio272184_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, s);
        // Zero disables the age check in loadPlaylist, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null result means not loaded: stale, missing, unreadable, cancelled or failed. The status
     * set here tells which.
     */
    private Playlist loadPlaylist(String s, long l)
    {
        Playlist playlist = null;
        playlistFile = new com.obviZo.Playlist.PlaylistLoader();
        if(playlistFile != null)
            try
            {
                long l1 = System.currentTimeMillis();
                playlistFile.load(this, s);
                if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    // Age of the file. For example, with max age 60000 and a timestamp 100000 ms
                    // ago, the age is 100000 and the file is STALE. A future timestamp gives a
                    // negative age and is also STALE.
                    long l2 = l1 - playlistFile.timestamp;
                    if(l > 0L && (l2 < 0L || l2 > l))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.create(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service is told before the caller's broadcast, and even if
                        // onHandleIntent later reports the load as cancelled.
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
     * Precondition: the stored string must be a PlaylistStatus name, otherwise valueOf throws
     * IllegalArgumentException. Returns UNKNOWN when nothing was ever stored.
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

    private void savePlaylist(Playlist playlist, String s)
    {
        // A null or empty filename fails without touching any file. The error broadcast then omits
        // the filename extra when it is null.
        if(playlist == null || s == null || "".equals(s))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new com.obviZo.Playlist.PlaylistLoader(playlist);
            if(playlistFile == null)
                return;
            else
                try
                {
                    playlistFile.save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(s);
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, null);
                }
        }
    }

    /**
     * Every status change is written through, so readStatus in another component sees the same
     * state this worker holds.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        saveStatus(PREF_KEY_STATUS, playliststatus);
    }

    private void broadcastPlaylistSaved(String s)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, s);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String s, PlaylistStatus playliststatus)
    {
        SharedPreferences sharedpreferences = getSharedPreferences(PREFS, 0);
        if(sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString(s, playliststatus.name());
                // commit is synchronous, so the status is on disk before the next step broadcasts
                // it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String s, String s1)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // Callers read the failure reason from this extra, so status must be set before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(s != null)
            intent.putExtra(EXTRA_FILENAME, s);
        if(s1 != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, s1);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        boolean flag;
        if(readStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        boolean flag;
        if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone so a write in progress is not marked cancelled. Only a load
        // or an expansion is stopped.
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
        String s = intent.getAction();
        if(ACTION_LOAD.equals(s))
        {
            setStatus(PlaylistStatus.LOADING);
            String s2 = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent. newLoadIntent always supplies
            // zero.
            long l = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x5265c00L);
            if(s2 == null || "".equals(s2))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(s2, null);
            } else
            {
                Playlist playlist1 = loadPlaylist(s2, l);
                // Cancellation wins over the result: even a successfully loaded playlist is then
                // reported as CANCELLED_LOADING, and currentPlaylist is left unchanged.
                if(cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(s2, null);
                } else
                if(playlist1 != null)
                {
                    if(playlist1 != null)
                    {
                        Intent intent1 = new Intent();
                        intent1.setAction(BROADCAST_PLAYLIST_LOADED);
                        intent1.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist1;
                        intent1.putExtra(EXTRA_FILENAME, s2);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist1.id);
                        broadcastManager.sendBroadcast(intent1);
                    }
                } else
                {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Status is STALE, NOT_FOUND or ERROR_LOADING here. It stays LOADING when the
                    // loader failed or cancelled itself without an exception.
                    intent2.putExtra(EXTRA_STATUS, status.name());
                    intent2.putExtra(EXTRA_FILENAME, s2);
                    broadcastManager.sendBroadcast(intent2);
                }
            }
            return;
        }
        if(ACTION_EXPAND.equals(s))
        {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist2 = currentPlaylist;
            if(playlist2 == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String s3 = playlist2.id;
            boolean flag;
            Playlist playlist;
            boolean flag1;
            // Zero defaults are not valid array IDs. getStringArray throws
            // Resources.NotFoundException unless the caller supplies all four.
            int i = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int j = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int k = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int i1 = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String s1 = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename with the flag set still reaches
            // savePlaylist, which reports ERROR_SAVING.
            if("".equals(s1))
                flag = false;
            else
                flag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist2.id);
                playlist = null;
                return;
            } else
            if(playlist2 != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    playlistExpander = new com.obviZo.Playlist.PlaylistBuilder(playlist2.id, playlist2.name);
                    if(playlistExpander != null)
                    {
                        String as[] = resources.getStringArray(i);
                        String as1[] = resources.getStringArray(j);
                        String as2[] = resources.getStringArray(k);
                        String as3[] = resources.getStringArray(i1);
                        playlistExpander.baseUrl = playlist2.baseUrl;
                        playlistExpander.extraInfo = playlist2.extraInfo;
                        playlistExpander.baseName = playlist2.baseName;
                        playlistExpander.flags = playlist2.flags;
                        playlist = playlistExpander.addTracks(as, as1, as2, as3).build();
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
            flag1 = false;
            if(playlistExpander != null)
                flag1 = playlistExpander.isCancelled();
            if(flag1)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, s3);
            } else
            if(playlist != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.notifyPlaylistExpanded(playlist);
                if(playlist != null)
                {
                    Intent intent3 = new Intent();
                    intent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent3.addCategory("android.intent.category.DEFAULT");
                    // The expanded playlist replaces the current one before the broadcast, so
                    // receivers calling getCurrentPlaylist get the expanded version.
                    currentPlaylist = playlist;
                    intent3.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent3);
                }
                // The save runs only after EXPANDED has been broadcast, so its status overwrites
                // EXPANDED.
                if(flag)
                    savePlaylist(playlist, s1);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, s3);
            }
            return;
        }
        if(ACTION_SAVE.equals(s))
        {
            // Set before the argument checks so readers see SAVING at once. savePlaylist
            // overwrites it on failure.
            setStatus(PlaylistStatus.SAVING);
            String s4 = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, s4);
        } else
        {
            ACTION_CANCEL.equals(s);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int j)
    {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if(intent != null)
        {
            String s = intent.getAction();
            if(ACTION_CANCEL.equals(s))
            {
                cancelled = true;
                if(playlistFile != null)
                    playlistFile.state = com.obviZo.Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping triggers onDestroy, which cancels any running loader or expander again.
                // Intents still queued are dropped.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, i, j);
    }
}
