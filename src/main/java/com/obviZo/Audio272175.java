/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * steers a bound AudioService and AudioCacheService for playback, downloads and cache records.
 * onStart binds both services and registers three local broadcast receivers, and onStop saves an
 * expandable playlist, cancels the cache sync, unbinds and unregisters, so broadcasts reach this
 * screen only between those two calls. Expandable playlists are loaded or expanded by
 * Audio272175_PlaylistManager, whose broadcasts swap in the new playlist, sync it with the audio
 * service and redraw the list. Buttons and menus turn into service intents or changes to the
 * shared playlist field, and shuffle and repeat modes are kept in shared preferences. Setting a
 * track as a ringtone, notification or alarm passes a write-settings step and then a
 * storage-permission step, with the requested type and row remembered across both.
 */
package com.obviZo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obviZo.AudioService.PlaybackState;
import com.obviZo.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Audio Player Activity.
 * 
 */
public class Audio272175 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Background task that reconciles the cached states of the playlist's items
     * with the cache service and the audio service.
     * 
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> 
    {
        /**
         * Set by the cache service connection before execute() is called; doInBackground reaches
         * the activity's playlist, cache service and audio service through this reference, so it
         * must be assigned before the task starts.
         */
        Audio272175 activity;

        /**
         * Walks the playlist on a worker thread and corrects each item's cache record, returning
         * true when any setFlag or setStatus call was made so that onPostExecute knows to redraw.
         * With an audio service it also marks the item that service is on as PLAYING, STREAMING or
         * PAUSED and moves stale PLAYING or STREAMING records to STOPPED; without one it only
         * checks the files of pinned and downloaded items.
         */
        @Override
        protected final Boolean doInBackground(Void... p_args)
        {
            // Becomes true on any record change; a pass that only re-queues downloads leaves it
            // false, so the list is not redrawn for that alone.
            boolean l_changed = false;

            // Read once into a local, so the whole pass works on one playlist object even if the
            // activity replaces its playlist field while the task runs.
            Playlist currentPlaylist = activity.playlist;
            // Nothing is reconciled without both a playlist and the cache service; in that case
            // the method falls through and returns false.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // Both network checks are taken once per pass, so a change during the loop is seen
                // only on the next run. When isCacheAllowed() returns false, every cached file
                // counts as unavailable in the checks below, so pinned items lose their flag and
                // downloaded items are reset to NONE.
                boolean l_onWiFi = NetworkState.isCacheAllowed();
                boolean l_isConnected = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    //
                    // If our playlist is the same playlist as that of the audio service, we may be
                    // able to update the cache service in a more useful way.
                    //

                    boolean l_isSameAsAudioServicePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // current item, and the state block at the end of the loop is skipped anyway
                    // by its l_isSameAsAudioServicePlaylist test.
                    AudioItem l_currentItem = l_isSameAsAudioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The size is read once before the loop, so the pass visits exactly that many
                    // positions.
                    int l_playlistSize = currentPlaylist.size();
                    for (int l_playlistIndex = 0; l_playlistIndex < l_playlistSize; l_playlistIndex++)
                    {
                        //
                        // If we're asked to quit early, comply.
                        //

                        if (isCancelled())
                        {
                            // onStop cancels the task with cancel(true); breaking here keeps
                            // whatever records were already changed, and AsyncTask then calls
                            // onCancelled rather than onPostExecute.
                            break;
                        }

                        //
                        // Get some info about the item at this position. If the item is null,
                        // then skip it. If the item is cached, get the cache item for it.
                        //

                        AudioItem l_item = currentPlaylist.getItem(l_playlistIndex);
                        if (l_item == null)
                        {
                            continue;
                        }

                        String l_itemUrl = l_item.url;
                        // Compared through AudioItem.isSame; the result only matters when the
                        // service plays this same playlist.
                        boolean l_matchesCurrent = l_item.isSame(l_currentItem);

                        // Only items the cache service reports as downloaded are examined here;
                        // the record from getItem is dereferenced without a check, so isDownloaded
                        // returning true must mean a record exists for that URL.
                        if (activity.cacheService.isDownloaded(l_itemUrl) == true)
                        {
                            CacheItem l_cacheItem = activity.cacheService.getItem(l_itemUrl);

                            if (l_cacheItem.pinned == true)
                            {
                                //
                                // Pinned items whose file is no longer available lose their flag.
                                //

                                boolean l_available = l_onWiFi && activity.cachedFileExists(l_cacheItem.fileName);

                                // A pinned item whose file is present is left alone and does not
                                // count as a change.
                                if (l_available == false)
                                {
                                    activity.cacheService.setFlag(l_itemUrl, false);
                                    l_changed = true;
                                }
                            }
                            else if (l_cacheItem.state == CacheState.DOWNLOADED)
                            {
                                //
                                // Downloaded items are flagged if their file is available;
                                // otherwise their state is reset.
                                //

                                boolean l_available = l_onWiFi && activity.cachedFileExists(l_cacheItem.fileName);

                                // Example: caching allowed and the file on disk gives
                                // setFlag(true); caching not allowed or the file gone gives status
                                // NONE. Either way l_changed is set, so any downloaded, unpinned
                                // item causes a redraw.
                                if (l_available == true)
                                {
                                    activity.cacheService.setFlag(l_itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(l_itemUrl, CacheState.NONE);
                                }

                                l_changed = true;
                            }

                            // The state is read from the same record object fetched before the
                            // flag and status calls above.
                            CacheState l_cacheState = l_cacheItem.state;

                            // Re-queuing needs a connection; while offline a QUEUED record stays
                            // as it is and is not counted as a change.
                            if (l_isConnected == true && l_cacheState == CacheState.QUEUED)
                            {
                                //
                                // We have to be connected in order for this URL to be re-queued.
                                //

                                if (l_item.isRemote() == true && l_item.streamType.isLive() == false)
                                {
                                    // Live streams and non-remote items are not re-queued,
                                    // matching the download rules used by the context menu.
                                    activity.cacheService.downloadIfAbsent(l_item.url);
                                }
                            }
                            else if (l_cacheState == CacheState.PLAYING || l_cacheState == CacheState.STREAMING)
                            {
                                //
                                // If the item is not the one the audio service is playing,
                                // then put its state to that of STOPPED.
                                //

                                boolean l_doIt = false;

                                // A different playlist in the service, or a different current item
                                // within the same playlist, means this record cannot be the one
                                // playing.
                                if (l_isSameAsAudioServicePlaylist == false)
                                {
                                    l_doIt = true;
                                }
                                else if (l_matchesCurrent == false)
                                {
                                    l_doIt = true;
                                }

                                if (l_doIt == true)
                                {
                                    // Only PLAYING and STREAMING records are moved here; records
                                    // in other states keep their state.
                                    activity.cacheService.setStatus(l_itemUrl, CacheState.STOPPED);
                                    l_changed = true;
                                }
                            }
                        }

                        //
                        // If the item is the same as that of the audio service,
                        // set its state based on the audio service's state.
                        //

                        if (l_isSameAsAudioServicePlaylist && l_matchesCurrent)
                        {
                            // This block runs whether or not the item is downloaded, so a streamed
                            // item also gets its status set. A stopped service leaves the record
                            // as the earlier steps set it; only playing or paused changes it here.
                            if (activity.audioService.isPlaying())
                            {
                                // isStreaming chooses STREAMING over PLAYING for the same playing
                                // item.
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(l_itemUrl, CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(l_itemUrl, CacheState.PLAYING);
                                }

                                l_changed = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(l_itemUrl, CacheState.PAUSED);
                                l_changed = true;
                            }
                        }
                    }
                }
                else
                {
                    //
                    // We do not have the audio service. See if the files related to 
                    // pinned or downloaded items are available; if not, make them not.
                    //

                    int l_playlistSize = currentPlaylist.size();
                    for (int l_playlistIndex = 0; l_playlistIndex < l_playlistSize; l_playlistIndex++)
                    {
                        //
                        // If we're asked to quit early, comply.
                        //

                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem l_item = currentPlaylist.getItem(l_playlistIndex);
                        if (l_item == null)
                        {
                            continue;
                        }

                        String l_itemUrl = l_item.url;

                        // Same pinned and downloaded checks as in the branch with an audio
                        // service, without the re-queue and playing-state steps.
                        if (activity.cacheService.isDownloaded(l_itemUrl) == true)
                        {
                            CacheItem l_cacheItem = activity.cacheService.getItem(l_itemUrl);

                            if (l_cacheItem.pinned == true)
                            {
                                boolean l_available = l_onWiFi && activity.cachedFileExists(l_cacheItem.fileName);

                                if (l_available == false)
                                {
                                    activity.cacheService.setFlag(l_itemUrl, false);
                                    l_changed = true;
                                }
                            }
                            else if (l_cacheItem.state == CacheState.DOWNLOADED)
                            {
                                boolean l_available = l_onWiFi && activity.cachedFileExists(l_cacheItem.fileName);

                                if (l_available == true)
                                {
                                    activity.cacheService.setFlag(l_itemUrl, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(l_itemUrl, CacheState.NONE);
                                }

                                l_changed = true;
                            }
                        }
                    }
                }
            }
            else if (currentPlaylist != null)
            {
                AudioCacheService l_cacheService = activity.cacheService;
            }

            //
            // Return whether or not we made changes to our caching states.
            //

            return l_changed;
        }

        /**
         * A cancelled pass keeps the record changes it already made but does not redraw the list.
         */
        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread, so it may touch the adapter; the whole list is redrawn only
         * when the pass changed a record and the recycler view exists.
         */
        @Override
        protected final void onPostExecute(Boolean p_changed)
        {
            if (isCancelled() == false && p_changed == true && activity.recyclerView != null)
            {
                RecyclerView.Adapter l_songListAdapter = activity.recyclerView.getAdapter();
                if (l_songListAdapter != null)
                {
                    l_songListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receiver for audio service broadcasts.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the audio service's local broadcasts. Every action is ignored unless the service
         * is playing this activity's playlist, so broadcasts about another playlist never change
         * these controls.
         */
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            String l_action = p_intent.getAction();

            //
            // If the current playlist is not that of Audio play back, then exit.
            //

            if (isCurrentPlaylistPlaying() == false)
            {
                return;
            }

            //
            // If this is a STATE_CHANGED audio service broadcast, then
            //

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(l_action) == true)
            {
                // The state extra must hold the name of a PlaybackState constant; a null or
                // unknown value makes valueOf throw inside onReceive.
                String l_stateValue = p_intent.getStringExtra("com.obviZo.extra.STATE");
                p_intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                PlaybackState l_enumValue = PlaybackState.valueOf(l_stateValue);
                // Each state sets the play/pause pair and the blink timer; Preparing and Stopped
                // also rewind the seek bar and the time read-out to zero.
                switch (l_enumValue)
                {
                    case Preparing:
                        //
                        // Set the track title if we have an audio service to retrieve info from.
                        //

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        //
                        // We are now playing -- or, rather, attempting to play.
                        //

                        updatePlayPauseVisibility(true);

                        //
                        // Start blinking.
                        //

                        startBlinking();

                        //
                        // Move the seek bar back to zero and the current time read-out to zero.
                        //

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        // The read-out is reset even when there is no seek bar.
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        //
                        // If we do not remember the seek bar, grab it now.
                        //

                        if (seekBar == null)
                        {
                            // onStop sets seekBar to null, so it may need to be looked up again
                            // here.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        //
                        // If we have the seek bar, move it back to zero and set the current
                        // time read-out to its corresponding value.
                        //

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        //
                        // We are no longer playing.
                        //

                        updatePlayPauseVisibility(false);

                        //
                        // Start blinking.
                        //

                        startBlinking();

                        //
                        // Clear the status text.
                        //

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            // The title is cleared only when it is not already the no_track text,
                            // so a screen showing no_track keeps that text after a stop.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                    {
                        //
                        // We are now playing.
                        //

                        updatePlayerUi();
                        // updatePlayerUi sets the buttons from isPlaying(); this call then shows
                        // the pause button for the Playing state as long as the service is on our
                        // playlist.
                        updatePlayPauseVisibility(true);

                        //
                        // Start blinking.
                        //

                        startBlinking();
                        break;
                    }

                    case Paused:
                    {
                        //
                        // We are now paused.
                        //
                        updatePlayPauseVisibility(false);

                        //
                        // Stop blinking.
                        //

                        if (blinkController != null)
                        {
                            // Paused is the only state in this switch that stops the blink timer.
                            blinkController.stop();
                        }
                        break;
                    }

                    default:
                    {
                        // Other states change no controls, but the list is still redrawn below.
                        break;
                    }
                }

                //
                // Update our displays.
                //

               RecyclerView.Adapter l_songListAdapter = recyclerView.getAdapter();
               if (l_songListAdapter != null)
               {
                   l_songListAdapter.notifyDataSetChanged();
               }
            }

            // 
            // If this is a POSITION_CHANGED audio service broadcast, then 
            //

            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(l_action) == true)
            {
                // Position updates are dropped while the seek bar has not been looked up.
                if (seekBar != null)
                {
                    // A missing extra reads as 0; the same value drives the bar and the formatted
                    // read-out.
                    int l_seekPosition = p_intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(l_seekPosition);
                    setCurrentTimeText(TimeFormatter.format(l_seekPosition));
                }
            }

            // 
            // If this is a NOW_PLAYING_TEXT_CHANGED audio service broadcast, then 
            //

            else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(l_action) == true)
            {
                String l_text = p_intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Otherwise, if the service is stopped and
                // the title is not already no_track, the title is blanked instead of taking the
                // new text.
                if (l_text == null || l_text.length() == 0)
                {
                    l_text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                {
                    l_text = "";
                }

                setTrackTitle(l_text); 
            }

            // 
            // A TRACK_CHANGED audio service broadcast needs no handling.
            //

            else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(l_action) == true)
            {
            }

            // 
            // If this is an ERROR audio service broadcast, then 
            //

            else if ("com.obviZo.broadcast.ERROR".equals(l_action) == true)
            {
                // Only a non-null message replaces the title; it stays until a later broadcast or
                // UI refresh sets the title again.
                String l_message = p_intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (l_message != null)
                {
                    setTrackTitle(l_message);
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     * 
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; both
     * actions are matched but neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            String l_action = p_intent.getAction();

            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(l_action) == true)
            {
            }
            else if ("com.obviZo.SetRingtoneService.ERROR".equals(l_action) == true)
            {
            }
        }
    }

    /**
     * Receiver for playlist manager broadcasts.
     * 
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's
         * current playlist, carry over this screen's shuffle and repeat modes, sync it with the
         * audio service and redraw; NOT_LOADED starts an expansion, whose result returns later as
         * EXPANDED; an ERROR with ERROR_EXPANDING collapses the refresh indicator.
         */
        @Override
        public void onReceive(Context p_context, Intent p_intent)
        {
            String l_action = p_intent.getAction();

            if ("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(l_action) == true)
            {
                //
                // Does the audio service have no playlist or the same items as our current one?
                //

                boolean l_playing = true;
                // l_playing ends false when there is no service, or when the service has a
                // playlist that differs from ours; a service with no playlist counts as playing
                // ours. && binds tighter than ||, so the test reads: null service, or (non-null
                // service playlist and not the same).
                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)
                {
                    l_playing = false;
                }

                //
                // Get our repeat and shuffle modes in case we just threw them away.
                //

                Playlist.RepeatMode     l_repeatMode = getRepeatMode();
                Playlist.ShuffleMode    l_shuffleMode = getShuffleMode();

                // The manager hands the loaded playlist over through a static; if none is set,
                // nothing on the screen changes.
                Playlist l_loadedPlaylist = Audio272175_PlaylistManager.getCurrentPlaylist();
                if (l_loadedPlaylist != null)
                {
                    playlist = l_loadedPlaylist;

                    //
                    // Make sure we keep our shuffle and repeat modes that we had before
                    // throwing away the playlist that we have.
                    //
                    
                    playlist.repeatMode = l_repeatMode;
                    playlist.shuffleMode = l_shuffleMode;

                    //
                    // Hand the loaded playlist to the audio service.
                    //

                    syncAudioServicePlaylist(playlist);

                    //
                    // Refresh the song list adapter.
                    //

                    refreshPlaylistAdapter();

                    //
                    // Update the indicators...
                    //

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //
                    // After all this, resave the playlist in order
                    // to save any shuffles or positional changes.
                    //

                    savePlaylistToFile();

                    if (l_playing == true)
                    {
                        // Reached only when the service had no playlist or an equal one; as at
                        // every setPlaylist call in this class, trackIndex is reset to 0 right
                        // after.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlayerUi();

                    //
                    // If the audio service is paused on our playlist, stop blinking.
                    //

                    if (audioService != null && isCurrentPlaylistPlaying() == true)
                    {
                        if (audioService.getState() == PlaybackState.Paused)
                        {
                            if (blinkController != null)
                            {
                                blinkController.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(l_action) == true)
            {
                //
                // The playlist wasn't loaded. Expand it...
                //

                expandPlaylist();
            }
            else if ("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(l_action) == true)
            {
                // Same test as for PLAYLIST_LOADED, taken before the playlist field is replaced.
                boolean l_playing = true;
                if (audioService == null || audioService.getPlaylist() != null && audioService.getPlaylist().isSamePlaylist(playlist) == false)
                {
                    l_playing = false;
                }

                //
                // Get our repeat and shuffle modes in case we just threw them away.
                //

                Playlist.RepeatMode     l_repeatMode = getRepeatMode();
                Playlist.ShuffleMode    l_shuffleMode = getShuffleMode();

                // Unlike the loaded case, the expanded playlist is not saved from here, since
                // expandPlaylist asks the manager to save after expanding, and no player UI
                // refresh is run.
                Playlist l_volatilePlaylist = Audio272175_PlaylistManager.getCurrentPlaylist();
                if (l_volatilePlaylist != null)
                {
                    playlist = l_volatilePlaylist;

                    playlist.repeatMode = l_repeatMode;
                    playlist.shuffleMode = l_shuffleMode;

                    syncAudioServicePlaylist(playlist);

                    //
                    // Refresh the song list adapter.
                    //

                    refreshPlaylistAdapter();

                    //
                    // Update the indicators...
                    //

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (l_playing == true)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // Collapses the refresh indicator whether or not a playlist arrived.
                hideRefreshAction();
            }
            else if ("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(l_action) == true)
            {
            }
            else if ("com.obviZo.Audio272175.PlaylistManager.broadcast.ERROR".equals(l_action) == true)
            {
                // The status extra must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING changes the screen, by collapsing the refresh indicator.
                String l_statusValue = p_intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (l_statusValue != null)
                {
                    PlaylistStatus l_status = PlaylistStatus.valueOf(l_statusValue);
                    switch (l_status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                            
                        default:
                            break;
                    }

                }
            }
        }
    }


    /**
     * Initial instance creation indicator.
     * 
     */
    private static boolean                      isFirstRun = true;

    /**
     * Static helper deciding whether the parent activity is reachable.
     *
     */
    private static ParentHelper themeHelper = new ParentHelper();

    /**
     * Theme index used when looking up the application's name.
     *
     */
    private int                                 themeIndex = -1;

    /**
     * Remembered ringtone type while Android Marshmallow permissions are requested.
     * 
     */
    private int                                 rememberRingtonePermissionType = -1;

    /**
     * Remembered track index while Android Marshmallow permissions are requested.
     * 
     */
    private int                                 rememberRingtonePermissionTrackIndex = -1;

    /**
     * Player type preference.
     * 
     */
    private PlayerType                          streamMode = PlayerType.STREAM;

    /**
     * One Toast created lazily by showToast and reused for every message it shows.
     */
    private Toast                               toast = null;

    /**
     * Color to use for accents in the play controls.
     * 
     */
    private int									accentColor = 0xDFFFFFFF;

    /**
     * Color to use for secondary icon colors such as repeat and shuffle on/off.
     * 
     */
    private int									secondaryColor = 0xDFFFFFFF;

    /**
     * Indicator set while bound to the audio service.
     * 
     */
    private boolean                             serviceBound = false;

    /**
     * Indicator for when already binding to the service (so as to avoid
     * binding twice).
     * 
     */
    private boolean                             serviceBinding = false;

    /**
     * The actual audio service interface by which all audio
     * control calls will be made.
     * 
     */
    private AudioService                        audioService;

    /**
     * The actual audio cache service interface by which all cache control
     * will be made.
     * 
     */
    private AudioCacheService                   cacheService;

    /**
     * Indicator for when already bound to the cache service.
     * 
     */
    private boolean                             cacheServiceBound;

    /**
     * The receiver of broadcast intents from the audio service.
     * 
     */
    private AudioServiceReceiver                audioServiceReceiver;

    /**
     * Receiver of broadcasts from the ringtone service.
     * 
     */
    private SetRingtoneReceiver                 setRingtoneReceiver; 

    /**
     * Message receiver for incoming information from PlaylistManager.
     * 
     */
    private PlaylistManagerReceiver             playlistManagerReceiver;

    /**
     * Set in onCreate; onStart and onStop use it to register and unregister the three receivers,
     * which only get broadcasts sent through LocalBroadcastManager inside this app.
     */
    private LocalBroadcastManager               broadcastManager;

    /**
     * The currently-in-use playlist from which all items are shown.
     * 
     */
    private Playlist                            playlist;

    /**
     * Flags for whether ringtones, notifications, alarms and sharing are offered.
     * 
     */

    private boolean                             ringtoneAllowed = true;
    /**
     * Like ringtoneAllowed, these gate both the context menu entries and the handling of those
     * entries when chosen.
     */
    private boolean                             notificationAllowed = true;
    private boolean                             alarmAllowed = true;

    /**
     * The view shown within the track info dialog.
     */
    private View						 		trackInfoView;

    /**
     * Track info dialog's current scroll Y value.
     */
    int                                         trackInfoScrollY;

    /**
     * Metadata to be displayed for the current item.
     */
    String                                      trackInfoTitle;
    /**
     * Together with trackInfoTitle these fill track info dialog 2 in onPrepareDialog and are saved
     * and restored with the instance state; a null or empty value hides its section.
     */
    String                                      trackInfoAlbum;
    String                                      trackInfoArtist;
    String                                      trackInfoYear;
    String                                      trackInfoShoutcast;
    String                                      trackInfoDescription;

    /**
     * shareAllowed gates the share context entry and its handling; shareInActionBar pins the share
     * options item to the action bar, and when false the item is removed from the menu.
     */
    boolean                                     shareAllowed = true;
    boolean                                     shareInActionBar = true;

    /**
     * Visibility to apply on the next blink tick; the blink runnable flips it after each tick.
     */
    boolean                                     blinkVisible = false;

    //
    // Runtime objects...
    //

    private TextView                            currentTimeView;
    /**
     * The time and title views are looked up lazily by their setters and cached; onStop sets
     * trackTitleView to null so it is found again later.
     */
    private TextView                            totalTimeView;
    private TextView                            trackTitleView;
    /**
     * Found in onCreate and again by updatePlayPauseVisibility if still null; after each
     * visibility update exactly one of the two is visible when both exist.
     */
    private ImageButton                         playButton;
    private ImageButton                         pauseButton;

    /**
     * Last primary color from onToolbarSwatchReady, applied as the background of the play
     * controls.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private int                                 toolbarColor;

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() without a null check, so
     * they need onCreate to have run first.
     */
    protected RecyclerView                      recyclerView;
    protected LinearLayoutManager               layoutManager;

    /**
     * The action item used to show that we are refreshing the
     * current playlist.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private MenuItem                            refreshMenuItem;

    /**
     * Flag indicating whether or not a progress indicator should show
     * once the refresh action item is available.
     */
    private boolean                             startProgressWhenReady;


    /**
     * True for expandable playlists; onCreateOptionsMenu keeps the refresh item only then. Saved
     * and restored with the instance state.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean								needRefreshAction;

    /**
     * Flag indicating whether we have decided that the playlist this
     * activity uses is expandable or not.
     */
    private boolean                             playlistExpandable;

    /**
     * Whether we have to start play once the playlist is ready.
     */
    private boolean                             pendingAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean								retainingInstance;
    /**
     * Row index from the starting intent's AutoPlayTrack extra, or -1 for none; the service
     * connection or refreshPlaylistAdapter plays it once and resets it to -1.
     */
    private int 								autoPlayTrack = -1;

    /**
     * Track info indicator. Set to true when we want the track info to display.
     */
    boolean                                     showingTrackInfo;
    /**
     * Item whose track info is being fetched while progress dialog 3 shows; it survives recreation
     * as a Parcelable and is cleared when the fetch ends or is cancelled.
     */
    AudioItem                                   pendingInfoItem;
    /**
     * The running metadata fetch, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    TrackInfoTask                               infoTask;
    /**
     * Saved and restored under the LastBad7Html key; isNewBadHtml compares an item URL against it.
     */
    volatile String                             lastBadHtml;

    /**
     * Handler by which we do a number of activity-level tasks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Latest reconciliation task; a new one starts on each cache service connection and onStop
     * cancels it.
     */
    @SuppressWarnings({"FieldCanBeLocal"})
    private CacheSyncTask                       cacheSyncTask;

    /**
     * Current seek bar being used for monitoring progress.
     */
    private SeekBar                             seekBar;

    /**
     * Rotation of the default display when the activity was created.
     * 
     */
    private int                                 lastRotation = -1;

    //
    // Status text: the text last shown as the track title.
    //

    private String statusText;

    /**
     * 
     * AudioService connection object implementation.
     */
    private ServiceConnection   audioServiceConnection = new ServiceConnection()
    {
        // Takes the service from the binder, refreshes the UI, then reconciles playlists: a
        // service without items adopts ours without autoplay, and a service already holding the
        // same playlist makes this activity adopt the service's object so both share one current
        // index. Any autoplay request is then started, with AutoPlayTrack taking priority over
        // pendingAutoPlay.
        @Override
        public final void onServiceConnected(ComponentName p_className, IBinder p_service)
        {
            // If service.get() yields null, audioService stays null and only the indicators at the
            // end are refreshed.
            audioService = (AudioService)((ServiceBinder)p_service).service.get();
            // serviceBinding is not cleared here; only onStop clears it.
            serviceBound = true;

            updatePlayerUi();

            //
            // If the audio service is paused on our playlist, stop blinking.
            //

            if (audioService != null && isCurrentPlaylistPlaying() == true)
            {
                if (audioService.getState() == PlaybackState.Paused)
                {
                    if (blinkController != null)
                    {
                        blinkController.stop();
                    }
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist l_audioServicePlaylist = audioService.getPlaylist();
                    // A service with no items adopts our playlist; a service playing some other
                    // non-empty playlist is left alone and keeps playing it.
                    if (l_audioServicePlaylist == null || l_audioServicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSamePlaylist(l_audioServicePlaylist))
                    {
                        // Switching to the service's object means the list shows the service's own
                        // indices and playback state; the adapter is pointed at it too.
                        playlist = l_audioServicePlaylist;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter l_adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (l_adapter != null)
                        {
                            l_adapter.setPlaylist(l_audioServicePlaylist);
                        }
                    }

                    //
                    // Play a requested track, if any.
                    //

                    if (autoPlayTrack >= 0)
                    {
                        // playTrack hands our playlist to the service, so this replaces a
                        // different playlist the service may have kept above.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        // Both autoplay markers are cleared once a track starts, so a later
                        // reconnection does not start it again.
                        pendingAutoPlay = false;
                    }

                    //
                    // If the playlist is to begin playing, then...
                    //

                    else if (pendingAutoPlay == true)
                    {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // The indicators are refreshed on every connection, even when audioService came back
            // null.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName p_className)
        {
            // Only the bound flag drops; audioService keeps its last reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };

    /**
     * 
     * AudioCacheService connection object implementation.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection   cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName p_className, IBinder p_service)
        {
            // The cache service is taken from the binder and the flag set before the file calls,
            // and setCurrentFile and mergeAndDelete run before the sync task starts, so the pass
            // reads the records as they stand after both calls.
            cacheService = (AudioCacheService)((ServiceBinder)p_service).service.get();
            cacheServiceBound = true;

            //
            // Use the shared cache file, then merge in the activity's old cache file.
            //

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272175_cache.dat");

            // A new task is made on each connection, since an AsyncTask can execute only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio272175.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName p_className)
        {
            // Clearing the flag lets the next onStart bind again.
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    private AdViewHolder pendingRequest;

    /**
     * Timer blinking the current time read-out.
     * 
     */
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Each tick shows or hides the current-time read-out and flips blinkVisible, so the
        // read-out alternates on every tick; nothing happens while the view has not been looked
        // up.
        @Override
        public void run()
        {
            //
            // If we have the current time read-out, toggle its visibility.
            //

            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runnable for updating the seek bar's position based on
     * the position of the player.
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Copies the player position into the seek bar and read-out, then reposts itself on the
        // seek bar one second later while the service plays; the chain ends when playback stops,
        // the service is gone or no seek bar is held.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                //
                // If we have the seek bar, then continue...
                //

                if (seekBar != null)
                {
                    // -1 means the position is not known yet; SeekBar clamps the -1 progress to
                    // its minimum, and the read-out shows 0:00.
                    int l_position = audioService.getCurrentPosition();

                    //
                    // If the position is not yet known, show "0:00".
                    //

                    if (l_position != -1)
                    {
                        seekBar.setProgress(l_position);
                        setCurrentTimeText(TimeFormatter.format(l_position));
                    }
                    else
                    {
                        seekBar.setProgress(l_position);
                        setCurrentTimeText("0:00");
                    }

                    //
                    // If we are still playing, then come back in a second.
                    //

                    if (audioService.isPlaying() == true)
                    {
                        // Each run posts one follow-up, 1000 ms later, on the seek bar's message
                        // queue.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Handles clicks on the play controls.
     */
    @Override
    public void     onClick(View p_view)
    {
        // Routes the play-control buttons by view id: play, pause and stop send service intents;
        // prev and next go to the service only while it plays our playlist and otherwise just move
        // the playlist's own current index; shuffle toggles; repeat cycles through its modes.
        Intent      l_intent;

        if (p_view != null)
        {
            int l_viewId = p_view.getId();
            if (l_viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service first, replacing whatever it held,
                    // then asks it to play from the playlist's current index, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    // The service's own action string and class are used, so startService delivers
                    // the intent to that service class.
                    l_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    l_intent.putExtra("com.obviZo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    l_intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    startService(l_intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (l_viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    l_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(l_intent);
                }
            }
            else if (l_viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    l_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(l_intent);
                }
            }
            else if (l_viewId == R.id.prev)
            {
                // isCurrentPlaylistPlaying is true only with a non-null audioService, so the
                // service's actions can be read here.
                if (isCurrentPlaylistPlaying() == true)
                {
                    l_intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(l_intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Without the service on our list, previous() only moves the selection and
                        // the list is redrawn to show it; nothing starts playing.
                        playlist.previous();

                        RecyclerView.Adapter l_songListAdapter = recyclerView.getAdapter();
                        if (l_songListAdapter != null)
                        {
                            l_songListAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (l_viewId == R.id.next)
            {
                if (isCurrentPlaylistPlaying() == true)
                {
                    l_intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(l_intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter l_songListAdapter = recyclerView.getAdapter();
                        if (l_songListAdapter != null)
                        {
                            l_songListAdapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (l_viewId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL counts as on, so a click from it turns shuffle
                // off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (l_viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode l_mode = getRepeatMode();
                // Each click advances one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // with a toast naming the new mode.
                switch (l_mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem p_item)
    {
        // Group ids come from onCreateItemContextMenu and PlaylistAdapter.addTrackItems, and each
        // item id is the row position. Example: long-pressing row 7 and choosing share arrives as
        // group 4, item 7.
        boolean l_result = true;
        Intent l_intent = null;
        int l_itemId = p_item.getItemId();

        // An item id of -1 names no row, so it goes straight to the superclass.
        if (l_itemId != -1)
        {
            switch (p_item.getGroupId())
            {
                // Group 6, track info: remembers the item and opens progress dialog 3, whose
                // onPrepareDialog starts the fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem l_item = playlist.getItem(l_itemId);
                        if (l_item != null)
                        {
                            pendingInfoItem = l_item;
                            showDialog(3);
                        }
                    }
                    break;
                }

                //
                // Play the selected list item.
                //

                case 14:
                // playTrack makes the service take our playlist before it plays the row.
                case 15:
                {
                    playTrack(l_itemId);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                //
                // If the current item is the thing playing, then pause it.
                //

                case 16:
                {
                    // Pause and stop act only when the service plays our playlist and the row is
                    // its current index; for any other row the choice does nothing.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(l_itemId) == true)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            l_intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(l_intent);
                        }
                    }
                    break;
                }

                //
                // If the current item is the thing playing, then stop it.
                //

                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(l_itemId) == true)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            l_intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(l_intent);
                        }
                    }
                    break;
                }

                //
                // Reset the item's position to the beginning.
                //

                case 18:
                {
                    // The service is rewound only for its current row of our playlist; any other
                    // row has just its stored progress set to 0 through the cache service. Without
                    // a cache service, such a row is not reset and the list is not redrawn.
                    boolean l_reset = false;

                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(l_itemId) == true)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUrl(l_itemId), 0);
                            }
                            l_reset = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress2(playlist.getUrl(l_itemId), 0);
                                l_reset = true;
                            }
                        }

                        if (l_reset == true)
                        {
                            RecyclerView.Adapter l_songListAdapter = recyclerView.getAdapter();
                            if (l_songListAdapter != null)
                            {
                                l_songListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                //
                // Download and then play...
                //

                case 11:
                {
                    // Group 11, download then play: builds a PLAY intent for this row, wraps it in
                    // a PendingIntent and passes it with the download request; live streams and
                    // non-remote items are ignored.
                    if (playlist != null)
                    {
                        AudioItem l_item = playlist.getItem(l_itemId);
                        if (l_item != null)
                        {
                            if (l_item.isRemote() == true && l_item.streamType.isLive() == false)
                            {
                                // Drawn before the play intent is built and used for its
                                // PendingIntent; a second RequestCodes.next() call supplies the
                                // code for the playlist-load PendingIntent below.
                                int l_requestCode = RequestCodes.next();

                                //
                                // Craft the pending intent that plays the item once it is downloaded.
                                //

                                Playlist l_playlist = playlist;
                                String l_title = l_item.title;

                                Intent l_playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                                l_playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", l_itemId);
                                l_playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                                if (l_playlist != null)
                                {
                                    l_playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", l_playlist.id);
                                }

                                l_playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272175_PlaylistManager.getActionPrefix());
                                if (l_title != null && l_title.isEmpty() == false)
                                {
                                    l_playIntent.putExtra("com.obviZo.extra.TITLE", l_title);
                                }

                                // The play intent also carries a service PendingIntent for the
                                // manager's load intent on the saved playlist file.
                                Intent l_playlistLoadIntent = Audio272175_PlaylistManager.loadIntent(this, "Audio272175_playlist.json");
                                l_playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), l_playlistLoadIntent, 0));

                                PendingIntent l_autoplayIntent = PendingIntent.getService(this, l_requestCode, l_playIntent, 0);
                                // A null PendingIntent shows the unable-to-start toast and no
                                // download is requested.
                                if (l_autoplayIntent != null)
                                {
                                    //
                                    // If our cache service is available, then have it queue the
                                    // download. If not, then send an intent to do it.
                                    //

                                    if (cacheService != null)
                                    {
                                        cacheService.download(l_item.url, false, true, l_autoplayIntent);
                                    }
                                    else
                                    {
                                        l_intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        l_intent.putExtra("com.obviZo.extra.FROM_URI", l_item.url);
                                        l_intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                        l_intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", l_autoplayIntent);
                                        startService(l_intent);
                                    }

                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                case 12:
                {
                    // Group 12 downloads without playing: the intent path sends AUTOPLAY false,
                    // and the bound path uses downloadIfAbsent.
                    if (playlist != null)
                    {
                        AudioItem l_item = playlist.getItem(l_itemId);
                        if (l_item != null)
                        {
                            if (l_item.isRemote() == true && l_item.streamType.isLive() == false)
                            {
                                //
                                // If our cache service is available, then have it queue the
                                // download. If not, then send an intent to do it.
                                //

                                if (cacheService == null)
                                {
                                    l_intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    l_intent.putExtra("com.obviZo.extra.FROM_URI", l_item.url);
                                    l_intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                    startService(l_intent);
                                }
                                else
                                {
                                    cacheService.downloadIfAbsent(l_item.url);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13:
                {
                    // Cancelling needs the bound cache service; without it the choice does
                    // nothing.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem l_item = playlist.getItem(l_itemId);
                        if (l_item != null)
                        {
                            cacheService.cancelDownload(l_item.url);
                        }
                    }
                    break;
                }

                case 19:
                {
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    if (playlist != null)
                    {
                        AudioItem l_item = playlist.getItem(l_itemId);
                        if (l_item != null)
                        {
                            //
                            // If our cache service is available, then have it delete the
                            // cached file. If not, then send an intent to do it.
                            //

                            if (cacheService == null)
                            {
                                l_intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                l_intent.putExtra("com.obviZo.extra.FROM_URI", l_item.url);
                                startService(l_intent);
                            }
                            else
                            {
                                cacheService.deleteCached(l_item.url);
                            }
                        }
                    }
                    break;
                }

                //
                // Sharing...
                //

                case 4:
                {
                    if (shareAllowed == true)
                    {
                        // Example: a row titled "Song" with artist "A" shares listening_to built
                        // from "Song (A)". An empty result, as for an item with neither title nor
                        // URL, falls back to listening_to with the app name.
                        String l_msg = "";
                        AudioItem l_item = null;
                        if (playlist != null)
                        {
                            l_item = playlist.getItem(l_itemId);
                            if (l_item != null)
                            {
                                l_msg = buildListeningText(l_item);
                                if (l_msg.length() == 0)
                                {
                                    l_msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }

                                l_intent = new Intent(android.content.Intent.ACTION_SEND);
                                l_intent.setType("text/plain");
                                l_intent.putExtra(Intent.EXTRA_TEXT, l_msg);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // l_intent stays null after either error toast, so no share activity
                        // starts.
                        if (l_intent != null)
                        {
                            startActivity(l_intent);
                        }
                    }
                    break;
                }

                //
                // Handle the setting of the current selected song as a ringtone.
                //

                case 1:
                {
                    // Groups 1, 2 and 3 share one flow: without the write-settings permission the
                    // user is sent to the system settings screen first, with the group number
                    // remembered as the sound type; with it, the storage permission step runs
                    // next.
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings() == false)
                        {
                            requestWriteSettingsPermission(1, l_itemId);
                        }
                        else
                        {
                            applyAudioTypeWithPermission(1, l_itemId);
                        }
                    }
                    break;
                }

                //
                // Handle the setting of the current selected song as a notification sound.
                //

                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings() == false)
                        {
                            requestWriteSettingsPermission(2, l_itemId);
                        }
                        else
                        {
                            applyAudioTypeWithPermission(2, l_itemId);
                        }
                    }
                    break;
                }

                //
                // Handle the setting of the current selected song as an alarm sound.
                //

                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings() == false)
                        {
                            requestWriteSettingsPermission(3, l_itemId);
                        }
                        else
                        {
                            applyAudioTypeWithPermission(3, l_itemId);
                        }
                    }
                    break;
                }

                default:
                {
                    // Groups not listed go to the superclass, and its result is returned.
                    l_result = super.onContextItemSelected(p_item);
                    break;
                }
            }
        }
        else
        {
            l_result = super.onContextItemSelected(p_item);
        }

        return l_result;
    }

    /**
     * onCreate() override. Sets up the views and restores saved state.
     */
    @Override
    public void     onCreate(Bundle p_savedInstanceState)
    {
        // Builds the screen: inflates the play controls, wires button clicks, sets up the list,
        // restores track-info and refresh state, reads any autoplay request, then either has the
        // manager load the expandable playlist or builds a fixed playlist from resource arrays.
        super.onCreate(p_savedInstanceState);

        // Must be set before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        //
        // Set the content's title.
        //

        setToolbarTitle(R.string.Audio272175_activity_title);

        //
        // Inflate the music controls view stub with its layout.
        //

        ViewStub l_musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (l_musicControlsView != null)
        {
            l_musicControlsView.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout rather than
            // taking a new one.
            l_musicControlsView.setInflatedId(-1);
            View root = l_musicControlsView.inflate();
            // inflate() returns the inflated root; a null result hides the stub.
            if (root == null)
            {
                l_musicControlsView.setVisibility(View.GONE);
            }
        }

        //
        // Now that the view stub is set up, retrieve the play controls.
        //

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        //
        // Handle clicks on the other play controls buttons.
        //

        ImageButton l_btn = (ImageButton)findViewById(R.id.prev);
        if (l_btn != null)
        {
            l_btn.setOnClickListener(this);
        }

        l_btn = (ImageButton)findViewById(R.id.next);
        if (l_btn != null)
        {
            l_btn.setOnClickListener(this);
        }

        l_btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (l_btn != null)
        {
            l_btn.setOnClickListener(this);
        }

        l_btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (l_btn != null)
        {
            l_btn.setOnClickListener(this);
        }

        // The list view is used without a null check; setHasFixedSize tells RecyclerView that
        // content changes do not change the list's own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppUtils.getAccentColor(this);
        }

        //
        // Were we showing or fetching track info? If so, restore its state.
        //

        boolean l_wereDoingSomeInfoRefreshing = false;

        // On recreation the track-info fields, dialog state and refresh flags come back under the
        // keys onSaveInstanceState writes; the key names here and there must match.
        if (p_savedInstanceState != null)
        {
            showingTrackInfo = p_savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = p_savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = p_savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                l_wereDoingSomeInfoRefreshing = true;
            }

            //
            // Individual fields of the track info dialog are restored here...
            //

            trackInfoTitle = p_savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = p_savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = p_savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = p_savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = p_savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = p_savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = p_savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = p_savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Going through setTrackTitle puts the restored text into both statusText and the
                // title view.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = p_savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = p_savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = p_savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //
        // Handle autoplay condition, if it exists...
        //

        Intent l_startedIntent = getIntent();
        if (l_startedIntent != null)
        {
            // AutoPlayTrack defaults to -1, meaning none; a value from 0 up is played once the
            // service and playlist are ready.
            autoPlayTrack = l_startedIntent.getIntExtra("AutoPlayTrack", -1);
            l_startedIntent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation.
        pendingAutoPlay = false;

        //
        // Unless the playlist manager is already busy with our playlist, either load
        // the expandable playlist from file or build the playlist from resources.
        //

        if (Audio272175_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // Playlist.isExpandable over the track type and file arrays decides between loading
            // through the manager and building the playlist in place.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272175_track_types, R.array.Audio272175_track_files);

            if (playlistExpandable == true)
            {
                //
                // Load the saved playlist, refreshing it if it is more than a day old.
                //

                needRefreshAction = true;
                // When returning to show or fetch track info the max age passed is 0L instead of
                // 86400000L, which is 24 hours in milliseconds.
                loadPlaylistWithMaxAge(((showingTrackInfo == false) && (l_wereDoingSomeInfoRefreshing == false)) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistBuilder l_builder = new Playlist.PlaylistBuilder(this);
                // The same id expandPlaylist gives its builder, so both ways of making the
                // playlist produce one id.
                l_builder.id = "Audio272175/playlist_41";
                l_builder = l_builder.addTracks(
                                this, R.array.Audio272175_track_files,
                                R.array.Audio272175_track_titles,
                                R.array.Audio272175_track_descriptions,
                                R.array.Audio272175_track_types);
                l_builder.source = Playlist.PlaylistSource.AUTOMATIC;
                l_builder.shuffleMode = getShuffleMode();
                l_builder.repeatMode = getRepeatMode();
                l_builder.ownerName = getClass().getName();

                // The fixed playlist is shown at once; no manager broadcast is started for it.
                playlist = l_builder.build();

                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy the playlist arrives later through
            // PlaylistManagerReceiver; on recreation the saved flags are kept rather than
            // recomputed.
            if (p_savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272175_track_types, R.array.Audio272175_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio272175_PlaylistManager.isExpanding(this) == true)
            {
                // Expansion in progress: show the spinner now, or defer it until the menu exists.
                showRefreshAction();
            }
        }

        //
        // Set volume control stream type.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //
        // Initialize our ads.
        //

        LinearLayout l_linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l_linearLayout);

        //
        // Remember the display's current rotation.
        //

        Display l_display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (l_display != null)
        {
            lastRotation = l_display.getRotation();
        }

        // -1 means no swatch accent yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info dialog around trackInfoView; dialog 3 is the indeterminate
        // progress shown while info is fetched; other ids go to the superclass.
        Dialog result = null;

        switch (id)
        {
            case 2:
            {
                //
                // Create the track info dialog around its view.
                //

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
                // position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                result = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // reopened after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                result = dialog;
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p_dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) creates and prepares it again.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }


            default:
            {
                result = super.onCreateDialog(id);
                break;
            }
        }

        return result;
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     * 
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu p_menu)
    {
        // Checks the submenu entries that match the current modes each time the menu opens; repeat
        // checks repeat_mode_off for OFF and for any mode not listed.
        MenuItem l_itemRef = p_menu.findItem(R.id.shuffle_mode);
        if (l_itemRef != null)
        {
            SubMenu    l_subMenu = l_itemRef.getSubMenu();
            if (l_subMenu != null)
            {
                //
                // Display the current shuffle mode.
                //

                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleSubmenuItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off: R.id.shuffle_mode_on;

                l_itemRef = l_subMenu.findItem(shuffleSubmenuItemId);
                if (l_itemRef != null)
                {
                    l_itemRef.setChecked(true);
                }
            }
        }

        l_itemRef = p_menu.findItem(R.id.repeat_mode);
        if (l_itemRef != null)
        {
            SubMenu l_subMenu = l_itemRef.getSubMenu();
            if (l_subMenu != null)
            {
                //
                // Display the current repeat mode.
                //

                int l_repeatSubMenuId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        l_repeatSubMenuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        l_repeatSubMenuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                l_itemRef = l_subMenu.findItem(l_repeatSubMenuId);
                if (l_itemRef != null)
                {
                    l_itemRef.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(p_menu);
    }

    /**
     * Prepare our dialog for display.
     * 
     * @param       p_dialogId          ID of dialog to be displayed.
     * @param       p_dialog            Reference to the dialog, not yet displayed.
     */
    @Override
    protected void onPrepareDialog(int p_dialogId, Dialog p_dialog)
    {
        // For dialog 2 it fills the title and shows or hides each optional section; for dialog 3
        // it starts the metadata task that fits the pending item, or removes the dialog when there
        // is none.
        super.onPrepareDialog(p_dialogId, p_dialog);

        //
        // Do we need to prepare for a showing track info dialog?
        //

        if (p_dialogId == 2)
        {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (showingTrackInfo == true && trackInfoView != null)
            {
                //
                // Populate the dialog's view contents.
                //

                TextView l_textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (l_textView != null)
                {
                    // A null or empty title shows track_has_no_title.
                    String l_heading = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        l_heading = trackInfoTitle;
                    }

                    l_textView.setText(l_heading);
                }

                View l_headingsView = trackInfoView.findViewById(R.id.artist_heading);
                View l_lineView = trackInfoView.findViewById(R.id.artist_line);
                l_textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, made of heading, divider line and text, is shown only for
                // non-empty text and set to GONE otherwise so empty sections take no space; album,
                // year, stream info and description repeat this pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.VISIBLE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.VISIBLE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setText(trackInfoArtist);
                        l_textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.GONE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.GONE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setVisibility(View.GONE);
                    }
                }

                l_headingsView = trackInfoView.findViewById(R.id.album_heading);
                l_lineView = trackInfoView.findViewById(R.id.album_line);
                l_textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.VISIBLE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.VISIBLE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setText(trackInfoAlbum);
                        l_textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.GONE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.GONE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setVisibility(View.GONE);
                    }
                }

                l_headingsView = trackInfoView.findViewById(R.id.year_heading);
                l_lineView = trackInfoView.findViewById(R.id.year_line);
                l_textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.VISIBLE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.VISIBLE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setText(trackInfoYear);
                        l_textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.GONE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.GONE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setVisibility(View.GONE);
                    }
                }

                l_headingsView = trackInfoView.findViewById(R.id.shoutcast_heading);
                l_lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                l_textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.VISIBLE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.VISIBLE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setText(trackInfoShoutcast);
                        l_textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.GONE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.GONE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setVisibility(View.GONE);
                    }
                }

                l_headingsView = trackInfoView.findViewById(R.id.description_heading);
                l_lineView = trackInfoView.findViewById(R.id.description_line);
                l_textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.VISIBLE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.VISIBLE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setText(trackInfoDescription);
                        l_textView.setVisibility(View.VISIBLE);

                        //
                        // If we have a ScrollView, then scroll it to our previously
                        // restored scroll Y position.
                        //

                        final ScrollView l_scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (l_scrollView != null)
                        {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // description text.
                            l_scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    l_scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (l_headingsView != null)
                    {
                        l_headingsView.setVisibility(View.GONE);
                    }
                    if (l_lineView != null)
                    {
                        l_lineView.setVisibility(View.GONE);
                    }
                    if (l_textView != null)
                    {
                        l_textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        else if (p_dialogId == 3)
        {
            // Three fetch paths: live streams use MetadataTask2 on the URL, asset items open an
            // AssetFileDescriptor for AssetInfoTask, and all others use MetadataTask on the URL.
            final AudioItem l_item = pendingInfoItem;
            if (l_item != null)
            {
                //
                // If the item is a live stream, fetch its stream metadata.
                //

                if (l_item.streamType.isLive() == true)
                {
                    // When isNewBadHtml is false, that is the URL is null or equals lastBadHtml,
                    // no fetch is made and the dialog opens with empty stream info.
                    if (isNewBadHtml(l_item.url) == true)
                    {
                        pendingInfoItem = l_item;

                        MetadataTask2 l_task = new MetadataTask2(new Audio272175TrackInfoLoadListener(this, l_item));
                        infoTask = l_task;
                        l_task.execute(l_item.url);
                    }
                    else
                    {
                        showDialog(l_item, TrackInfo2.empty());
                    }
                }
                else
                {
                    pendingInfoItem = l_item;

                    Audio272175MetadataListener l_callback = new Audio272175MetadataListener(this, l_item);

                    if (l_item.isAsset() == true)
                    {
                        AssetInfoTask task = new AssetInfoTask(l_callback);
                        infoTask = task;

                        try
                        {
                            //
                            // Get the file name and folder name...
                            //

                            String fileName = l_item.url;
                            // Example: folder "music" and url "a.mp3" open "music/a.mp3" from the
                            // assets; a null or empty folder opens "a.mp3".
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && folderName.equals("") == false)
                            {
                                fileName = folderName + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // Audio272175ShowTrackInfoRunnable is posted for the item.
                            e.printStackTrace();

                            infoTask = null;
                            pendingInfoItem = null;

                            if (mainHandler != null)
                            {
                                mainHandler.post(new Audio272175ShowTrackInfoRunnable(this, l_item));
                            }
                        }
                    }
                    else
                    {
                        MetadataTask l_task = new MetadataTask(l_callback);
                        infoTask = l_task;
                        l_task.execute(l_item.url);
                    }
                }
            }
            else
            {
                // No pending item, as after a cancel: removal of dialog 3 is posted to the main
                // handler rather than done inside this prepare call.
                if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the context menu for a list item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition)
    {
        // Group ids added here match the cases in onContextItemSelected, and every entry's item id
        // is the row position so the handler can look the item up again.
        if (playlist != null && playlist.isValidIndex(itemPosition) == true)
        {
            AudioItem l_selectedItem = playlist.getItem(itemPosition);
            if (l_selectedItem != null)
            {
                menu.setHeaderTitle(l_selectedItem.title);

                //
                // Add a track info item...
                //

                menu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
                // PlaylistAdapter.addTrackItems adds its own entries for this item and row.
                PlaylistAdapter.addTrackItems(menu, l_selectedItem, itemPosition);
            }
            else
            {
                // A null item still gets the sound and share entries under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs hasTelephony, which returns true when no
            // TelephonyManager is available.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, itemPosition, 0, (R.string.audio_context_menu_share));
            }
        }
    }


    /**
     * Saves the track info and playlist state.
     */
    @Override
    public void         onSaveInstanceState(Bundle p_outState)
    {
        // Writes the keys onCreate reads back; pendingInfoItem is written only when set, so its
        // absence restores as null.
        super.onSaveInstanceState(p_outState);

        if (pendingInfoItem != null)
        {
            p_outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        p_outState.putString("LastBad7Html", lastBadHtml);

        p_outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo == true && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The scroll offset is read from the dialog only while it shows; otherwise the key
                // is not written and onCreate restores 0.
                trackInfoScrollY = scrollView.getScrollY();
                p_outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        p_outState.putString("TrackInfoTitle", trackInfoTitle);
        p_outState.putString("TrackInfoAlbum", trackInfoAlbum);
        p_outState.putString("TrackInfoArtist", trackInfoArtist);
        p_outState.putString("TrackInfoYear", trackInfoYear);
        p_outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        p_outState.putString("TrackInfoDescription", trackInfoDescription);

        p_outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        p_outState.putBoolean("NeedRefreshAction", needRefreshAction);
        p_outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        //
        // Note the status text...
        //

        p_outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu p_menu)
    {
        MenuInflater l_inflater = getMenuInflater();

        l_inflater.inflate(R.menu.audio_list_options_menu, p_menu);

        //
        // Show the share item in the action bar, or remove it.
        //

        if (shareInActionBar == true)
        {
            MenuItem l_share = p_menu.findItem(R.id.share);
            if (l_share != null)
            {
                l_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (l_share != null)
                {
                    l_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    l_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            p_menu.removeItem(R.id.share);
        }

        //
        // Keep the refresh item only if the playlist is expandable.
        //

        if (needRefreshAction == true)
        {
            // refreshMenuItem exists only while the menu does; a showRefreshAction call made
            // before the menu existed set startProgressWhenReady, which is carried out now.
            refreshMenuItem = p_menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            p_menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(l_inflater, p_menu, false);
    }

    /**
     * Options menu selections made...
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem p_item)
    {
        // Returns true for handled ids; shuffle items leave l_result false, as do repeat items
        // without a playlist, so those also reach the superclass.
        boolean l_result = false;

        switch (p_item.getItemId())
        {
            //
            // There is no current track to go to.
            //

            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                l_result = true;
                break;
            }

            //
            // Refresh the playlist.
            //

            case R.id.refresh:
            {
                // The list position is saved before expanding so refreshPlaylistAdapter can scroll
                // back to it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                l_result = true;
                break;
            }

            //
            // Sharing...
            //

            case R.id.share:
            {
                String l_msg = "";
                Intent l_intent = null;

                // Prefers the service's now-playing text plus, when the item allows it, its URL;
                // with no prepared service it builds the text from the playlist's current item.
                // Example: now playing "X" with shareable URL u gives listening_to("X"), a space,
                // then u.
                if (audioService != null && audioService.isPrepared())
                {
                    String l_name = audioService.getNowPlayingText();
                    // The no_track text is not shared as a title.
                    if (l_name != null && l_name.length() > 0 && l_name.equals(getString(R.string.no_track)) == false)
                    {
                        l_msg = getString(R.string.listening_to, l_name);
                    }

                    AudioItem l_item = audioService.getCurrentItem();
                    if (l_item != null)
                    {
                        if (l_item.shouldShareUrl() == true)
                        {
                            if (l_msg.length() > 0)
                            {
                                l_msg += " ";
                            }

                            l_msg += l_item.url;
                        }
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        l_msg = buildListeningText(playlist.getCurrentItem());
                    }
                }

                // Nothing to share from either source: fall back to listening_to with the app
                // name.
                if (l_msg.length() == 0)
                {
                    l_msg = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                l_intent = new Intent(android.content.Intent.ACTION_SEND);
                l_intent.setType("text/plain");
                l_intent.putExtra(Intent.EXTRA_TEXT, l_msg);

                startActivity(l_intent);

                l_result = true;
                break;
            }

            //
            // Shuffle and repeat modes...
            //

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat changes need a playlist; without one the choice is passed to the superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    l_result = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    l_result = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    l_result = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent l_stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(l_stopIntent);
                }
                l_result = true;
                break;
            }
        }

        return (l_result == true || super.onOptionsItemSelected(p_item));
    }

    @Override
    protected void onRestoreInstanceState(Bundle p_savedInstanceState)
    {
        super.onRestoreInstanceState(p_savedInstanceState);

    }

    /**
     * Starts the blink timer and makes the read-out visible; does nothing until setCurrentTimeText
     * has found the current-time view.
     */
    private void startBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        // Binds both services and registers the receivers, each step guarded by a flag or field
        // that onStop resets, so a start after a stop sets everything up again.
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        //
        // If we're not already bound to our service, then set up its startup intent
        // and bind our application to it...
        //

        if (serviceBound == false && serviceBinding == false)
        {
            // Marks the bind as in progress until onStop, so this block does not bind a second
            // time before the connection arrives.
            serviceBinding = true;
            Intent l_startIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            l_startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(l_startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            // The return value of bindService becomes the bound flag, so a failed bind is tried
            // again on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //
        // If our audio service receiver hasn't been initialized...
        //

        if (audioServiceReceiver == null)
        {
            final IntentFilter l_intentFilter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            l_intentFilter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            l_intentFilter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            l_intentFilter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            l_intentFilter.addAction("com.obviZo.broadcast.ERROR");
            // An IntentFilter with DEFAULT still matches broadcasts that carry no categories.
            l_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, l_intentFilter);
            }
        }

        //
        // If our ringtone receiver hasn't been initialized...
        //

        if (setRingtoneReceiver == null)
        {
            final IntentFilter l_intentFilter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            l_intentFilter.addAction("com.obviZo.SetRingtoneService.ERROR");
            l_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, l_intentFilter);
            }
        }

        //
        // If our playlist manager receiver hasn't been initialized...
        //

        if (playlistManagerReceiver == null)
        {
            final IntentFilter l_intentFilter = new IntentFilter("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_LOADED");
            l_intentFilter.addAction("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            l_intentFilter.addAction("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_SAVED");
            l_intentFilter.addAction("com.obviZo.Audio272175.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            l_intentFilter.addAction("com.obviZo.Audio272175.PlaylistManager.broadcast.ERROR");
            l_intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, l_intentFilter);
            }
        }

        //
        // Reload affected UI controls.
        //

        updatePlayerUi();
    }

    /**
     * Saves the playlist if needed, unbinds from the audio service and
     * unregisters the broadcast receivers.
     */
    @Override
    public void onStop()
    {
        // Saves an expandable playlist, cancels the sync task, unbinds both services, unregisters
        // the receivers and drops cached views, each guarded so only what was set up is torn down.
        super.onStop();

        // Only expandable playlists are saved through the manager, and not while it reports saving
        // or expanding; fixed playlists are rebuilt from resources in onCreate.
        if (playlistExpandable && Audio272175_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, since serviceBinding stays set until
        // here.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The title view and seek bar are dropped so they are looked up again later, and the
        // refresh indicator is collapsed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onDestroy()
    {
        // Cancels the info fetch, stops the blink timer and drops the service reference that was
        // kept after unbinding.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;

        if (blinkController != null) blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return from the background an expandable playlist is refreshed from the manager's
        // status: EXPANDED runs a new expansion, SAVED reloads the file with a one-day max age,
        // and other statuses leave the playlist as it is.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus l_status = Audio272175_PlaylistManager.readStatus(this);
            if (l_status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (l_status == PlaylistStatus.SAVED)
            {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int p_primaryColor, int p_accentColor)
    {
        // -1 means the swatch has no primary color; the controls' background is left as it is, but
        // the accent is still applied.
        if (p_primaryColor != -1)
        {
            toolbarColor = p_primaryColor;

            LinearLayout l_playControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (l_playControlsView != null)
            {
                l_playControlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(p_accentColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272175_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        // The parent class names come from the activity_000_classes string array resource.
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the ad into the same layout onCreate uses.
        LinearLayout l_linearLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, l_linearLayout);
    }

    /**
     * Sets the current-time read-out, finding and caching the view on first use; a layout without
     * the view makes this do nothing.
     */
    private void setCurrentTimeText(String p_time)
    {
        //
        // Set the text of the current time read-out.
        //

        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(p_time);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTimeText, for the total-time read-out.
     */
    private void setTotalTimeText(String p_time)
    {
        //
        // Set the text of the total time read-out.
        //

        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(p_time);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the title is saved with the
     * instance state even without a view; other methods compare statusText with no_track.
     */
    private void setTrackTitle(String p_title)
    {
        statusText = p_title;

        //
        // Set the text of the track title to that specified.
        //

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(p_title);
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's primary text color, and stays as before
     * when the theme attribute is absent; any other value is used as given, though an opaque white
     * 0xFFFFFFFF equals -1 and takes the theme path. Play, pause, prev, next, title and both times
     * take the accent; shuffle and repeat take the secondary color.
     */
    private void applyToolbarColors(int p_accentColor)
    {
        if (p_accentColor == -1)
        {
            int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0)
            {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }
        else
        {
            accentColor = p_accentColor;
        }


        //
        // The secondary color defaults to the accent color unless the toolbar's
        // theme supplies one.
        //

        secondaryColor = accentColor;

        int toolbarThemeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), accentColor);
        }

        //
        // Apply the accent color to the play controls...
        //

        ImageView l_imageView = (ImageView)findViewById(R.id.play);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        l_imageView = (ImageView)findViewById(R.id.pause);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView l_textView = (TextView)findViewById(R.id.track_title);
        if (l_textView != null)
        {
            l_textView.setTextColor(accentColor);
        }

        l_textView = (TextView)findViewById(R.id.time_current);
        if (l_textView != null)
        {
            l_textView.setTextColor(accentColor);
        }

        l_imageView = (ImageView)findViewById(R.id.prev);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        l_imageView = (ImageView)findViewById(R.id.next);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        l_imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        l_imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (l_imageView != null)
        {
            l_imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        l_textView = (TextView)findViewById(R.id.time_total);
        if (l_textView != null)
        {
            l_textView.setTextColor(accentColor);
        }
    }

    /**
     * Applies the mode to our playlist and the service's playlist, refreshes the indicator, stores
     * the name under PLAYLIST_MODE and shows the message if given. Turning shuffle on shuffles our
     * playlist; the service's playlist is shuffled only when its order differs from ours, so one
     * object shared by both is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode p_mode, String p_onMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = p_mode;

            if (p_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist l_audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (l_audioServicePlaylist != null)
        {
            l_audioServicePlaylist.shuffleMode = p_mode;
            if (p_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? l_audioServicePlaylist.hasSameOrder(playlist) == false : true)
                {
                    l_audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(p_mode);

        SharedPreferences l_prefs = getAppPreferences();
        if (l_prefs != null)
        {
            SharedPreferences.Editor l_editor = l_prefs.edit();
            if (l_editor != null)
            {
                l_editor.putString("PLAYLIST_MODE", p_mode.name());
                // commit writes synchronously; getSavedShuffleMode reads this key back.
                l_editor.commit();
            }
        }

        if (p_onMsg != null && p_onMsg.length() > 0)
        {
            showToast(p_onMsg);
        }
    }

    /**
     * SHUFFLE tints the button with the accent color and keeps its current drawable; SEQUENTIAL
     * and any other mode set the shuffle icon tinted with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode p_shuffleMode)
    {
        //
        // Show the shuffle mode.
        //

        ImageButton l_btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (l_btn != null)
        {
            switch (p_shuffleMode)
            {
                case SEQUENTIAL:
                {
                    l_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    l_btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    l_btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    l_btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    l_btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service, then to our playlist, redraws the indicator, stores it under
     * REPEAT_MODE and shows the message if given; the service gets the mode even when it plays
     * another playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode p_mode, String p_onMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(p_mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = p_mode;
        }

        updateRepeatIndicator(p_mode);

        SharedPreferences l_prefs = getAppPreferences();
        if (l_prefs != null)
        {
            SharedPreferences.Editor l_editor = l_prefs.edit();
            if (l_editor != null)
            {
                l_editor.putString("REPEAT_MODE", p_mode.name());
                l_editor.commit();
            }
        }

        if (p_onMsg != null && p_onMsg.length() > 0)
        {
            showToast(p_onMsg);
        }
    }

    /**
     * Shows pause only when the caller reports playing and the service is on our playlist, and
     * play otherwise. Example: true with the service on another playlist leaves play visible and
     * pause gone.
     */
    private void updatePlayPauseVisibility(boolean p_isPlaying)
    {
        //
        // Show the pause button while our playlist is playing, the play button otherwise.
        //

        boolean l_isPlaying = p_isPlaying && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (l_isPlaying == false)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (l_isPlaying == true)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * the accent; OFF and any other mode use the plain icon in the secondary color, so OFF and
     * ALL_TRACKS differ only by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode p_repeatMode)
    {
        //
        // Show the repeat mode.
        //

        ImageView l_imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (l_imageView != null)
        {
            switch (p_repeatMode)
            {
                case OFF:
                {
                    l_imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    l_imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    l_imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    l_imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    l_imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    l_imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    l_imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    l_imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Passes the playlist to the manager through its static current playlist, set before the SAVE
     * intent naming the file is started.
     */
    private void savePlaylistToFile()
    {
        //
        // Start the intent to save the playlist.
        //

        Intent l_saveIntent = new Intent("com.obviZo.Audio272175.PlaylistManager.action.SAVE", null, this, Audio272175_PlaylistManager.class);
        l_saveIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272175_playlist.json");
        Audio272175_PlaylistManager.setCurrentPlaylist(playlist);
        startService(l_saveIntent);
    }

    /**
     * Creates the adapter on the first call and afterwards swaps the playlist into it, restores
     * the saved scroll position, then handles pending autoplay.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272175));
        }
        else
        {
            PlaylistAdapter l_adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (l_adapter != null)
            {
                l_adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A requested track plays only if the service is stopped, or paused on another playlist,
        // so a service already playing is not interrupted; the request is used up either way.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean l_isSameAsAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && l_isSameAsAudioServicePlaylist == false))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (pendingAutoPlay == false)
                {
                    return;
                }

                boolean l_isSameAsAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() == true ||
                        (audioService.isPaused() == true && l_isSameAsAudioServicePlaylist == false))
                {
                    playTrack(0);
                }
            }

            // pendingAutoPlay is cleared after the checks, whether or not playback started.
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the audio service's
     * current position when its playlist holds the same items.
     */
    private void syncAudioServicePlaylist(Playlist p_playlist)
    {
        // Example: the service's equal playlist has index 2 pointing at its current item X, so our
        // new list gets current index 2. If that index were -1 or pointed elsewhere, X would be
        // looked up in p_playlist by item, then by URL, and the index found used instead.
        if (audioService != null && p_playlist != null)
        {
            Playlist l_audioServicePlaylist = audioService.getPlaylist();
            if (l_audioServicePlaylist != null)
            {
                Playlist.getLock();

                // A service holding another playlist returns here, so it keeps its own
                // playlist and is not handed ours.
                if (l_audioServicePlaylist != playlist)
                {
                    if (l_audioServicePlaylist.isSamePlaylist(p_playlist) == false)
                    {
                        return;
                    }

                    int l_currentIndexInOurPlaylist = l_audioServicePlaylist.getCurrentIndex();
                    if (l_currentIndexInOurPlaylist == -1 || AudioItem.areSame(l_audioServicePlaylist.getItem(l_currentIndexInOurPlaylist), audioService.getCurrentItem()) == false)
                    {
                        //
                        // Find the audio service's current item within our playlist, by item or by URL.
                        //

                        AudioItem l_item = audioService.getCurrentItem();
                        if (l_item != null)
                        {
                            // Searching by item first and then by URL finds the track even when
                            // p_playlist holds a different but equal item object.
                            l_currentIndexInOurPlaylist = p_playlist.indexOf(l_item);
                            if (l_currentIndexInOurPlaylist == -1)
                            {
                                l_currentIndexInOurPlaylist = p_playlist.indexOf(l_item.url);
                            }
                        }
                        else
                        {
                            l_currentIndexInOurPlaylist = -1;
                        }
                    }

                    // An index that was not found stays -1 and leaves p_playlist's current index
                    // as it was.
                    if (p_playlist.isValidIndex(l_currentIndexInOurPlaylist))
                    {
                        p_playlist.setCurrentIndex(l_currentIndexInOurPlaylist);
                    }
                }

                //
                // Update the playlist's state.
                //

                p_playlist.playbackState = audioService.getState();
            }

            // Also reached for a service with no playlist, which then simply takes p_playlist.
            audioService.setPlaylist(p_playlist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved JSON file with the given max age in milliseconds;
     * PlaylistManagerReceiver handles its PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies.
     */
    private void loadPlaylistWithMaxAge(long p_maxAgeMillisecs)
    {
        //
        // Create refreshing intent...
        //

        Intent l_refreshIntent = new Intent("com.obviZo.Audio272175.PlaylistManager.action.LOAD", null, this, Audio272175_PlaylistManager.class);
        l_refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272175_playlist.json");
        l_refreshIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", p_maxAgeMillisecs);

        startService(l_refreshIntent);
    }

    /**
     * Seeds the manager with a trackless playlist carrying this screen's id, source, modes and
     * owner, then starts EXPAND with the four resource array ids and the file to save to
     * afterwards. PLAYLIST_EXPANDED and an ERROR with ERROR_EXPANDING both collapse the spinner
     * shown here.
     */
    private void expandPlaylist()
	{
        //
        // Start the intent to expand the playlist, and also show our refresh progress
        // indicator in the options menu...
        //

        Intent l_expandIntent = new Intent("com.obviZo.Audio272175.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272175_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272175/playlist_41";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio272175_PlaylistManager.setCurrentPlaylist(builder.build());
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272175_track_files);
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272175_track_titles);
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272175_track_descriptions);
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272175_track_types);
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272175_playlist.json");
        l_expandIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(l_expandIntent);
        showRefreshAction();
	}

    /**
     * Ends a fetch by clearing the fetch state at once, then on the main thread removes progress
     * dialog 3, fills the info fields and opens dialog 2. Artist, album and year are always
     * cleared here, so those sections stay hidden.
     */
    void showDialog(final AudioItem l_item, final TrackInfo2 p_info)
    {
        //
        // The info task is done with.
        //

        infoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // TrackInfo2.empty() is compared by reference, so only that exact object
                    // counts as no stream info.
                    if (p_info != null && p_info != TrackInfo2.empty())
                    {
                        String l_lineSeparator = System.getProperty("line.separator");

                        // Example: item "Radio" with song "Tune" gives "Radio", two line
                        // separators, "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (p_info.getSongTitle().length() > 0) ? l_item.title + l_lineSeparator + l_lineSeparator + p_info.getSongTitle() : l_item.title;

                        // A streamStatus of 0 shows offline and any other value online, followed
                        // by listener counts, peak, maximum and bitrate on separate lines.
                        trackInfoShoutcast = getString((p_info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + l_lineSeparator +
                            getString(R.string.metadata_current_listeners, p_info.currentListeners, p_info.uniqueListeners) + l_lineSeparator +
                            getString(R.string.metadata_peak_listeners, p_info.peakListeners) + l_lineSeparator +
                            getString(R.string.metadata_max_listeners, p_info.maxListeners) + l_lineSeparator +
                            getString(R.string.metadata_bitrate, p_info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = l_item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = l_item.description;

                    // The scroll resets to the top for new info.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Audio272175.this.showDialog(2);
                    Audio272175.this.isNewBadHtml(l_item.url);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String p_html)
    {
        return p_html != null && !p_html.equals(lastBadHtml);
    }

    /**
     * Resolves the name to a path through the cache service and checks the file on disk; false
     * without the service or for a null or empty name. The sync task calls this from its worker
     * thread.
     */
    private boolean cachedFileExists(String p_fileName)
    {
        return cacheService != null && p_fileName != null && p_fileName.length() > 0 && new File(cacheService.getFilePath(p_fileName)).exists();
    }

    /**
     * Title "Song" with artist "A" and album "B" gives "Song (A, B)". Any part may be missing:
     * "Song (B)". A local item also gets " " and its URL. An item without a title uses its URL
     * alone. A non-empty result is wrapped in the listening_to string.
     */
    private String buildListeningText(AudioItem p_item)
    {
        String result = "";
        if (p_item != null)
        {
            String title = p_item.title;
            if (title != null && title.length() > 0)
            {
                String album = p_item.album;
                String artist = p_item.artist;
                String year = p_item.year;

                boolean l_haveArtist = (artist != null && artist.length() > 0);
                boolean l_haveAlbum = (album != null && album.length() > 0);
                boolean l_haveYear = (year != null && year.length() > 0);

                // Example: artist "A", no album, year "1999" gives "Song (A, 1999)"; only a year
                // gives "Song (1999)".
                if (l_haveArtist == true || l_haveAlbum == true || l_haveYear == true)
                {
                    title += " (";
                    if (l_haveArtist == true)
                    {
                        title += artist;
                        if (l_haveAlbum == true)
                        {
                            title += ", " + album;
                        }
                        if (l_haveYear == true)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (l_haveAlbum == true)
                        {
                            title += album;
                            if (l_haveYear == true)
                            {
                                title += ", " + year;
                            }
                        }
                        else if (l_haveYear == true)
                        {
                            title += year;
                        }
                    }

                    title += ")";
                }

                result = title;
                if (p_item.shouldShareUrl() == true)
                {
                    // title is never empty here, so a space always separates it from the URL.
                    if (title.length() > 0)
                    {
                        result += " ";
                    }

                    result += p_item.url;
                }
            }
            else
            {
                // With neither title nor URL the method returns an empty string rather than a bare
                // listening_to text.
                String l_url = p_item.url;
                if (l_url != null && l_url.length() > 0)
                {
                    result =  p_item.url;
                }
            }
        }
        return result.length() == 0 ? "" : getString(R.string.listening_to, result);
    }

    /**
     * Second permission step after write-settings: with storage permission it sets the sound at
     * once; otherwise it requests it, after a rationale dialog when the platform asks for one. The
     * type 1, 2 or 3 is the permission request code, so onRequestPermissionsResult can map it back
     * to ringtone, notification or alarm.
     */
    private void applyAudioTypeWithPermission(int p_ringtoneType, int p_itemId)
    {
        //
        // Remember the ringtone type and track in case we have to request permission
        // to write external storage.
        //

        rememberRingtonePermissionType = p_ringtoneType;
        rememberRingtonePermissionTrackIndex = p_itemId;

        //
        // Do we already have permission to write external storage? If so, then set the sound
        // and reset the remembered values; if not, then request permission.
        //

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Type 1 is ringtone, 2 notification, 3 alarm; other values set nothing but still
            // clear the remembered request.
            switch (p_ringtoneType)
            {
                case 1:
                {
                    setAudioAsType(p_itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setAudioAsType(p_itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setAudioAsType(p_itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                {
                    break;
                }
            }

            rememberRingtonePermissionType = -1;
            rememberRingtonePermissionTrackIndex = -1;
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface p_dialogInterface, int p_flag)
                            {
                                switch (p_flag)
                                {
                                    //
                                    // Yes. Request permission...
                                    //

                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is the remembered type, read when OK is
                                        // pressed.
                                        ActivityCompat.requestPermissions(
                                                Audio272175.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                rememberRingtonePermissionType);

                                        break;
                                    }

                                    //
                                    // No. Forget the remembered request.
                                    //

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        rememberRingtonePermissionType = -1;
                                        rememberRingtonePermissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface p_dialog)
                            {
                                //
                                // Forget the remembered request.
                                //

                                rememberRingtonePermissionType = -1;
                                rememberRingtonePermissionTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        Audio272175.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        p_ringtoneType);
            }
        }
    }

    /**
     * Remembers the request and asks the user to open the system write-settings screen for this
     * package with request code 50; onActivityResult continues from there. Declining or cancelling
     * forgets the request.
     */
    private void requestWriteSettingsPermission(int p_ringtoneType, int p_itemId)
    {
        //
        // Remember the ringtone type and track, then ask the user to allow writing
        // system settings.
        //

        rememberRingtonePermissionType = p_ringtoneType;
        rememberRingtonePermissionTrackIndex = p_itemId;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface p_dialogInterface, int p_flag)
                    {
                        switch (p_flag)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent l_intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                l_intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(l_intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                rememberRingtonePermissionType = -1;
                                rememberRingtonePermissionTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface p_dialog)
                    {
                        rememberRingtonePermissionType = -1;
                        rememberRingtonePermissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Handle permission requests and results.
     * 
     * @param       requestCode     Request code to be checked for.
     * @param       permissions     List of permissions that were requested before this call.
     * @param       grantResults    Result of permission request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the sound types used by applyAudioTypeWithPermission; a grant sets the
        // remembered row as that type. The remembered pair is cleared afterwards whatever the
        // outcome, including for codes passed to the superclass.
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(rememberRingtonePermissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(rememberRingtonePermissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAudioAsType(rememberRingtonePermissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        //
        // Clear out our remembered request...
        //

        rememberRingtonePermissionType = -1;
        rememberRingtonePermissionTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the write-settings request; the permission is checked again with
        // canWriteSettings rather than read from resultCode.
        switch (requestCode)
        {
            case 50:
            {
                //
                // Did the user allow writing settings? If so, then set the remembered sound type.
                //

                if (canWriteSettings() == true)
                {
                    // Both remembered values must still be set; a request forgotten in between
                    // does nothing.
                    if (rememberRingtonePermissionType != -1 && rememberRingtonePermissionTrackIndex != -1)
                    {
                        applyAudioTypeWithPermission(rememberRingtonePermissionType, rememberRingtonePermissionTrackIndex);
                    }
                }
                else
                {
                    rememberRingtonePermissionType = -1;
                    rememberRingtonePermissionTrackIndex = -1;
                }
                break;
            }

            default:
            {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below Android 6.0 (M) writing settings needs no runtime grant, so this returns true; from M
     * on it follows Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        //
        // Do we have permission to write settings?
        //

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(this) == false)
        {
            return false;
        }

        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Saves the list position on every pause and clears retainingInstance.
        super.onPause();

        //
        // Save where we are in the list.
        //

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Whether the audio service is using our playlist.
     * 
     */
    private boolean isCurrentPlaylistPlaying()
    {
        // False whenever the service or playlist is null; otherwise it follows
        // Playlist.isSamePlaylist rather than ==, so two separate objects can count as the same
        // playlist.
        return (audioService != null && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) == true);
    }

    /**
     * OK and Cancel both go to the one listener, which tells them apart by button id; dismissing
     * by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String p_message, DialogInterface.OnClickListener p_listener, DialogInterface.OnCancelListener p_cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder l_builder = new android.support.v7.app.AlertDialog.Builder(this);
        l_builder.setMessage(p_message);
        l_builder.setPositiveButton(android.R.string.ok, p_listener);
        l_builder.setNegativeButton(android.R.string.cancel, p_listener);
        l_builder.setOnCancelListener(p_cancelListener);

        Dialog l_dialog = l_builder.create();
        l_dialog.show();
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, shared by any code opening
     * the same name; the list position goes to the activity's own getPreferences file.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; the playlist and then the service are asked only when no
     * preference can be read, with SEQUENTIAL last. Since getSavedShuffleMode defaults to
     * SEQUENTIAL, that fallback runs only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode l_result = getSavedShuffleMode();
        if (l_result == null)
        {
            l_result = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }

        return l_result;
    }

    /**
     * A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode l_result = null;

        SharedPreferences l_prefs = getAppPreferences();
        if (l_prefs != null)
        {
            String l_name = l_prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            l_result = Playlist.ShuffleMode.valueOf(l_name);
        }

        return l_result;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF; the
     * fallback runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode l_result = getSavedRepeatMode();
        if (l_result == null)
        {
            l_result = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }

        return l_result;
    }

    /**
     * A stored name that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode l_result = null;

        SharedPreferences l_prefs = getAppPreferences();
        if (l_prefs != null)
        {
            String l_name = l_prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            l_result = Playlist.RepeatMode.valueOf(l_name);
        }

        return l_result;
    }

    /**
     * Last step of setting a sound: checks external storage, the playlist, the row and the stream
     * type, then hands the item, playlist folder and type to SetRingtoneService. Each failed check
     * shows its own toast instead.
     */
    private void setAudioAsType(int p_itemId, int p_ringtoneType)
    {
        //
        // Make sure external storage is mounted.
        //

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                //
                // Get currently-selected item ...
                //

                AudioItem selectedItem = (playlist.isValidIndex(p_itemId)) ? playlist.getItem(p_itemId) : null;
                if (selectedItem != null)
                {
                    //
                    // Live streams cannot be used as sounds.
                    //

                    if ((selectedItem.streamType.isLive() == true))
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(p_ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // A ringtone is refused on a device without telephony; notification and
                        // alarm sounds are not.
                        if (hasTelephony() == false && p_ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            //
                            // Have the ringtone service set the sound in the background.
                            //

                            Intent l_setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            l_setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            l_setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            l_setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", p_ringtoneType);
                            startService(l_setRingtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(p_ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return hasTelephony;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int p_ringtoneType)
    {
        int resId = 0;
        switch (p_ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + p_ringtoneType);
            }
        }

        return getString(resId);
    }

    /**
     * Scrolls to the row saved by saveListPosition in the activity's own preferences, or row 0
     * when nothing was saved.
     */
    private void restoreListPosition()
    {
        //
        // Scroll to the list position stored in our preferences.
        //

        SharedPreferences l_preferences = getPreferences(Context.MODE_PRIVATE);
        if (l_preferences != null)
        {
            int l_lastTrackIndex = l_preferences.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(l_lastTrackIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when there is none as for an empty list, together with
     * the playlist's playback state name and current index; called from onPause and before a
     * refresh.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            //
            // Get the first visible item. If none, then use zero.
            //

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            //
            // Store the list position and the current playlist state.
            //

            SharedPreferences l_preferences = getPreferences(Context.MODE_PRIVATE);
            if (l_preferences != null)
            {
                SharedPreferences.Editor l_editor = l_preferences.edit();
                if (l_editor != null)
                {
                    l_editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // playlist.playbackState must be non-null here, or name() throws.
                        l_editor.putString("playerState", playlist.playbackState.name());
                        l_editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    l_editor.commit();
                }
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; storage mounted read-only is treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves our playlist's current index, then, if the adapter has an item at that row and the
     * service exists, hands the playlist to the service and starts a PLAY intent for the index.
     * When not bound it also binds with the same intent so onServiceConnected refreshes the UI;
     * otherwise the UI is refreshed now. With no service nothing plays.
     */
    private void playTrack(int p_index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(p_index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(p_index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                Intent l_intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                l_intent.putExtra("com.obviZo.extra.TRACK_INDEX", p_index);

                startService(l_intent);

                // Drops the cached title view so the next setTrackTitle looks it up again.
                trackTitleView = null;

                if (serviceBound == false)
                {
                    serviceBinding = true;
                    bindService(l_intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int p_position)
    {
        //
        // Play the clicked track.
        //

        if (p_position < 0)
        {
            return;
        }

        playTrack(p_position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Null or empty messages show nothing; otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String p_message)
    {
        if (p_message != null && p_message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(p_message);
                toast.show();
            }
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Looks up the seek bar afresh. When the service plays our playlist it enables the bar, sets
     * its range from the duration, copies position and duration into the read-outs, starts the
     * one-second updater while playing, installs the seek listener and sets play/pause; otherwise
     * it resets the controls to zero, shows no_track, disables seeking and starts blinking.
     */
    private void updatePlayerUi()
    {
        //
        // Set up our seek bar and the play controls from the audio service's state.
        //

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                // When not prepared the bar is reset to 0, and the title and time read-outs keep
                // their earlier text.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    //
                    // If we don't have a track title or it's the default, then display the now playing text...
                    //

                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    //
                    // If the position is not yet known, show "0:00".
                    //

                    String l_time = "0:00";

                    int l_currentPosition = audioService.getCurrentPosition();
                    if (l_currentPosition != -1)
                    {
                        seekBar.setProgress(l_currentPosition);
                        l_time = TimeFormatter.format(l_currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(l_time);

                    //
                    // Show the duration, if known.
                    //

                    int l_duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total read-out.
                    setTotalTimeText((l_duration != -1) ? TimeFormatter.format(l_duration) : "0:00");

                    //
                    // If we are still playing, then come back in a second.
                    //

                    if (audioService.isPlaying() == true)
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                //
                // Let the user seek by moving the seek bar.
                //

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar p_seekBar, int p_progress, boolean p_fromUser)
                    {
                        // Only user drags seek; setProgress calls from the updater and receiver
                        // arrive with p_fromUser false and are ignored. The read-out follows the
                        // drag even if the service has since left our playlist.
                        if (p_fromUser == true && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying() == true)
                            {
                                audioService.seekTo(p_progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(p_progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p_seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p_seekBar)
                    {
                    }
                });

                //
                // Update the play and pause buttons.
                //

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                //
                // Nothing of ours is playing: disable and reset the controls.
                //

                seekBar.setEnabled(false);
                // Blinking is started here as well, so the idle 0:00 read-out flashes.
                seekBar.setProgress(0);

                updatePlayPauseVisibility(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter l_songListAdapter = recyclerView.getAdapter();
                if (l_songListAdapter != null)
                {
                    l_songListAdapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Expands the refresh item's action view now, or sets startProgressWhenReady so
     * onCreateOptionsMenu does it once the menu is built.
     */
    private void showRefreshAction()
    {
        //
        // If the menu item isn't available yet, show the progress once it is.
        //

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists, and always cancels a deferred show.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }
}
