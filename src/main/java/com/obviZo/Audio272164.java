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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio272164 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    /**
     * Ids for the activity's managed dialogs: the track info dialog, and the progress dialog shown
     * while that info is fetched; onCreateDialog builds them and onPrepareDialog fills or starts
     * them.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Keys for the saved-instance Bundle; onSaveInstanceState writes and onCreate reads each one,
     * so a key changed in one place must change in the other.
     */
    private static final String SAVE_TRACK_INFO = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // ringtone types passed to SetRingtoneService
    private static final int SOUND_TYPE_RINGTONE = 1;
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    // permission request codes
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * The three REQUEST_SET_* codes are used both as permission request codes and as the value
     * kept in pendingRequestCode, so onRequestPermissionsResult and applySoundWithPermission can
     * map them back to a sound type. REQUEST_WRITE_SETTINGS is kept apart because onActivityResult
     * matches it alone.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id picks the action in onContextItemSelected, while its item id
     * carries the track's position in the playlist.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * The one file name under which the playlist manager loads and saves this playlist; load,
     * expand, save and the download-and-play load intent all pass the same name.
     */
    private static final String PLAYLIST_FILENAME = "Audio272164_playlist.json";

    private static boolean enabledByDefault = true;

    private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();

    /**
     * Starts at -1 and is filled once in onCreate; the share paths pass it to AppUtils.getAppName
     * when building the fallback text.
     */
    int appCode = -1;

    private int toolbarColor;

    /**
     * Remember which sound type and which track the user picked while the write-settings screen or
     * the storage permission request is in flight; -1 in either means nothing is pending, and both
     * are reset after every result.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Last text passed to setTrackTitle, saved across recreation; several paths compare it with
     * the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both tint colours are overwritten by applyToolbarColors, first from onCreate and again when
     * the toolbar swatch is ready.
     */
    private int activeColor = 0xdfffffff;

    private int inactiveColor = 0xdfffffff;

    /**
     * Set by audioConnection once the bind completes. serviceBound is true only after
     * onServiceConnected. bindRequested is true from bindService until onStop unbinds, so onStart
     * does not bind a second time while a connection is still pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Same bound and requested pair as for the audio service, for the cache service connection.
     */
    private AudioCacheService cacheService;
    private boolean cacheConnected;
    private boolean cacheBindRequested;

    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set true when the activity hands over a non-configuration instance and back to false in
     * onPause.
     */
    private boolean retaining;
    /**
     * When true, whichever of updateRecycler or onServiceConnected first sees both a playlist and
     * a service starts track 0 and clears the flag.
     */
    private boolean restorePending;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is played once both the
     * playlist and the service are available, then reset to -1.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    private Playlist playlist;

    /**
     * Whether the refresh item stays in the options menu; true whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;

    private boolean playlistExpandable;

    /**
     * The running cache sync pass, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    private AdViewHolder cacheStatus;

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than the
     * given age. The answer comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver fall back to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeInMillisecs) {
        Intent intent = new Intent(
                "com.obviZo.Audio272164.PlaylistManager.action.LOAD",
                null,
                this,
                Audio272164_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Mode 0 is a private preferences file; it holds the shuffle and repeat choices shared by
     * every method that reads or writes those modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obviZo.AudioActivity", 0);
    }

    /**
     * The stored preference decides the mode. Since readRepeatPref substitutes OFF when no value
     * was ever stored, the playlist and service fallbacks are reached only when
     * getSharedPreferences returns null. For example, with no stored key the result is OFF even if
     * the playlist holds ALL_TRACKS.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as resolveRepeatMode: a missing preference key already yields SEQUENTIAL, so the
     * playlist and service are consulted only when there is no preferences object at all.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string must be the exact name of a RepeatMode constant, or valueOf throws;
     * setRepeatMode writes it with name(), so values written here read back cleanly.
     */
    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeat = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(repeat);
        } else {
            return null;
        }
    }

    /**
     * Reads the shuffle choice under the key "PLAYLIST_MODE", written by setShuffleMode with
     * name(); an unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffle = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(shuffle);
        } else {
            return null;
        }
    }

    /**
     * Starts a fresh expansion of the track resource arrays into a full playlist. An empty
     * playlist carrying the fixed id, the resolved shuffle and repeat modes and this class as
     * owner is published through the manager's static setCurrentPlaylist before the intent is
     * sent. The intent names the four resource arrays and the file name and asks for a save after
     * expanding. The refresh spinner stays up until a PLAYLIST_EXPANDED broadcast or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.obviZo.Audio272164.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio272164_PlaylistManager.class
        );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same id that onCreate gives the playlist built from resources, so both ways of
        // building it describe one playlist.
        builder.id = "Audio272164/playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerName = getClass().getName();
        Audio272164_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272164_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272164_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272164_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272164_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With both a playlist and a service present, it consumes a pending
     * autoPlayTrack or restorePending request; with either one missing it returns early and leaves
     * the request for onServiceConnected.
     */
    private void updateRecycler() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio272164));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean playingAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
            // Parsed as stopped OR (paused AND on another playlist). For example, a service paused
            // on this same playlist is not restarted, yet autoPlayTrack is still cleared below, so
            // the request is dropped rather than retried.
            boolean shouldPlayAlbum = audioService.isStopped() || audioService.isPaused() && !playingAlbum;
            if (shouldPlayAlbum) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (restorePending) {
            boolean playingAlbum = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean shouldPlayAlbum = audioService.isStopped() || audioService.isPaused() && !playingAlbum;
            if (shouldPlayAlbum) {
                playTrack(0);
            }
        } else {
            return;
        }
        restorePending = false;
    }

    /**
     * Receives the bound AudioService through the ServiceBinder's stored reference and reconciles
     * it with this screen. If the service has no playlist or an empty one, it is given ours. If it
     * already holds the same playlist, the activity adopts the service's instance, so both share
     * one object and the list shows the service's current index and state. Only after that are
     * pending auto-play or restore requests played, and the shuffle and repeat indicators
     * refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.service.get();
            serviceBound = true;
            // The UI is refreshed before the playlist is reconciled, so this first pass may still
            // show the idle state; later broadcasts and refreshes correct it.
            refreshPlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentList = audioService.getPlaylist();
                    if (currentList == null || currentList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSamePlaylist(currentList)) {
                        // From here on playlist and the service's list are one object, which
                        // setShuffleMode and syncServicePlaylist both take into account.
                        playlist = currentList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentList);
                        }
                    }
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        restorePending = false;
                    } else if (restorePending) {
                        playTrack(0);
                        restorePending = false;
                    }
                }
            }
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Background pass that reconciles cached-file records with the files on disk and with current
     * playback, returning a Boolean that says whether any record changed. owner must be set before
     * execute, as cacheConnection does; onPostExecute then redraws the list when something
     * changed. Each check on isCancelled lets onStop end the loop early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272164 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean changed = false;
            // The list and the service are read once, so the UI thread replacing either one does
            // not affect this pass.
            Playlist list = owner.playlist;
            AudioService service = owner.audioService;
            if (list == null || owner.cacheService == null) {
                return changed;
            }

            // A cached file only counts as valid when isCacheAllowed is true, so while it is false
            // every pinned item loses its flag and every unpinned DOWNLOADED item is reset to
            // NONE, whatever the file.
            boolean onWifi = NetworkState.isCacheAllowed();
            boolean downloadsAllowed = NetworkState.isDownloadAllowed();

            // With no audio service there is no current item to mark, so this branch only repairs
            // downloaded-file records.
            if (service == null) {
                // loop through playlist and check for files with invalid state

                int count = list.size();

                for (int i = 0; i < count; ++i) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = list.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.url;

                    if (!owner.cacheService.isDownloaded(uri)) {
                        continue;
                    }

                    // A pinned item whose file is not valid is unflagged. An unpinned DOWNLOADED
                    // item is flagged if its file is valid and reset to NONE otherwise, and either
                    // way counts as a change.
                    CacheItem cacheItem = owner.cacheService.getItem(uri);
                    if (cacheItem.pinned) {
                        boolean validFile = onWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                        if (!validFile) {
                            owner.cacheService.setFlag(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean validFile = onWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                        if (validFile) {
                            owner.cacheService.setFlag(uri, true);
                        } else {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }
                }

                return changed;
            }

            // Current-item handling applies only when the service plays this same playlist;
            // otherwise currentItem is AudioItem.empty() instead of the service's item, and
            // playingAlbum is false in both checks below.
            boolean playingAlbum = list.isSamePlaylist(service.getPlaylist());

            AudioItem currentItem = playingAlbum ?
                    service.getCurrentItem() :
                    AudioItem.empty();

            // loop through playlist and check for files with invalid state

            int count = list.size();

            for (int i = 0; i < count; ++i) {
                if (isCancelled()) {
                    break;
                }

                AudioItem item = list.getItem(i);
                if (item == null) {
                    continue;
                }

                String uri = item.url;

                boolean isCurrentItem = item.isSame(currentItem);

                if (owner.cacheService.isDownloaded(uri)) {
                    CacheItem cacheItem = owner.cacheService.getItem(uri);
                    if (cacheItem.pinned) {
                        boolean validFile = onWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                        if (!validFile) {
                            owner.cacheService.setFlag(uri, false);
                            changed = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        boolean validFile = onWifi && owner.isCachedFileAvailable(cacheItem.fileName);
                        if (validFile) {
                            owner.cacheService.setFlag(uri, true);
                        } else {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                        }
                        changed = true;
                    }

                    // QUEUED items start downloading only when downloads are allowed and the item
                    // is remote and not a live stream. PLAYING or STREAMING marks on anything
                    // other than the current item of this playlist become STOPPED.
                    CacheItem.CacheState cacheState = cacheItem.state;
                    if (downloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                        if (item.isRemote() && !item.streamType.isLive()) {
                            owner.cacheService.downloadIfAbsent(item.url);
                        }
                    } else if (cacheState == CacheItem.CacheState.PLAYING ||
                            cacheState == CacheItem.CacheState.STREAMING) {
                        if (!playingAlbum || !isCurrentItem) {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }
                }

                // The current item's record is set from the service on every pass, whether or not
                // it was downloaded: STREAMING or PLAYING while playing, PAUSED while paused, and
                // left alone otherwise.
                if (playingAlbum && isCurrentItem) {
                    if (service.isPlaying()) {
                        if (service.isStreaming()) {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                        } else {
                            owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                        }
                        changed = true;
                    } else if (service.isPaused()) {
                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                        changed = true;
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object object) {
            // A cancelled pass never redraws; otherwise one notifyDataSetChanged covers every
            // record changed in the loop.
            Boolean changed = (Boolean) object;
            if (isCancelled()) {
                return;
            }
            if (changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Resolves the stored name to a path through the cache service and checks that the file
     * exists; a null or empty name, or no bound cache service, gives false. It is called from the
     * background thread of CacheSyncTask.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Publishes the current playlist through the manager's static setter, then asks the manager
     * service to write it under PLAYLIST_FILENAME. It runs after a PLAYLIST_LOADED broadcast and
     * from onStop when the playlist is expandable and the manager is idle.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.obviZo.Audio272164.PlaylistManager.action.SAVE",
                null,
                this,
                Audio272164_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio272164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, not the shared file from getPrefs; a missing
        // "listIndex" scrolls to row 0.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Records the first fully visible row plus the playlist's playback state and current index in
     * the activity's own preferences, written synchronously by commit. When no row is fully
     * visible the position is -1 and is stored as 0.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString(
                    "playerState",
                    playlist.playbackState.name());
            editor.putInt(
                    "currentTrack",
                    playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * On connect, points the cache service at the shared cache file, merges this activity's own
     * cache file into it, and starts one CacheSyncTask. A disconnect only clears the flag and
     * cacheStatus; cacheService keeps its last reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) cacheBinder.service.get();
            cacheConnected = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272164_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio272164.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheConnected = false;
            cacheStatus = null;
        }
    };

    // ******** Refresh *******

    private MenuItem refreshItem;

    /**
     * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu
     * replays it and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Expands the refresh item's action view if the menu already exists; otherwise records the
     * request so onCreateOptionsMenu can show it later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh item and also cancels any request still waiting for the menu.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // ******** Track Info *******

    private View trackInfoView;

    /**
     * Content of the track info dialog, filled by showTrackInfo, read by onPrepareDialog and saved
     * across recreation with the scroll offset, so a rebuilt dialog shows the same text at the
     * same position.
     */
    int trackInfoScrollY;

    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * True while the track info dialog is open; its OK button and cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Item whose track info is being fetched. It is saved as a Parcelable, so after recreation
     * onCreate treats a fetch as pending and onPrepareDialog can start it again.
     */
    AudioItem pendingItem;

    TrackInfoTask trackInfoTask;

    /**
     * Live stream URLs equal to this value skip the metadata fetch in onPrepareDialog and show
     * empty info. It is volatile so reads outside the main thread see the latest value, and it is
     * saved across recreation.
     */
    volatile String lastBadHtml;

    // ****** Audio Item Description *******

    private String describeItem(AudioItem item) {
        // Builds the share text "title (album, artist, year)", leaving out empty parts, appends
        // the URL when the item says it may be shared, and wraps the whole in the listening_to
        // string. An item with no title falls back to its URL alone. A null item, or one with
        // neither title nor URL, yields "".
        String itemName = "";
        if (item == null) {
            // no item
        } else if (item.title == null || item.title.length() == 0) {
            // no title, fall back to the url
            if (item.url != null && item.url.length() > 0) {
                itemName = item.url;
            }
        } else {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasAny = hasAlbum || hasArtist || hasYear;

            // add to title album, artist and year if any are not empty

            if (hasAny) {
                // The parts always come in the order album, artist, year, separated by ", ". For
                // example, title "Song" with no album, artist "Band" and year "1999" gives "Song
                // (Band, 1999)", while album "Live" alone gives "Song (Live)".
                title += " (";
                if (hasAlbum) {
                    title += album;
                    if (!hasArtist) {
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += ", " + artist + ", " + year;
                    } else {
                        title += ", " + artist;
                    }
                } else {
                    if (!hasArtist) {
                        if (hasYear) {
                            title += year;
                        }
                    } else {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                }
                title += ")";
            }

            itemName = title;

            // The URL is added after a space only when the title text is non-empty, so the result
            // never starts with a space.
            if (item.shouldShareUrl()) {
                if (itemName.length() > 0) {
                    itemName += " ";
                }
                itemName += item.url;
            }
        }
        // An empty name stays "" instead of producing a bare listening_to sentence, which lets
        // callers substitute the app name.
        return itemName.length() == 0 ? "" : getString(R.string.listening_to, itemName);
    }

    // ******** Playback Controls ********

    private TextView currentTimeView;

    /**
     * Looks the view up on first use and keeps it; unlike the title view, onStop does not clear
     * this cached reference.
     */
    private void setCurrentTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    private TextView totalTimeView;

    private void setTotalTimeText(String string) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(string);
        }
    }

    private TextView trackTitleView;

    /**
     * statusText is updated even when the view cannot be found, so the saved and compared title
     * stays in step with what should be shown.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private SeekBar seekBar;

    private boolean textVisible = false;

    /**
     * While playback is paused, each tick flips the current time text between visible and
     * invisible. The flag only toggles when the view exists, so a missing view never leaves the
     * two out of step.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Stopping the blink always ends with the time visible, whichever phase the blinker stopped
     * in; nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created with the activity on the main thread; showTrackInfo and onPrepareDialog post dialog
     * work to it.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service's position into the seek bar and time text, then schedules itself again
     * one second later while the service is playing. It stops by itself once playback ends, the
     * service is gone or the seek bar has been cleared in onStop. A position of -1 is written to
     * the bar as is while the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String text = TimeFormatter.format(seekPosition);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(seekPosition);
                String text = "0:00";
                setCurrentTimeText(text);
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Redraws the whole player area from the service. It finds the seek bar again on every call
     * because onStop clears it. With no service, or with the service on another playlist, it shows
     * the idle state: disabled bar, zero times, the no_track title and no blinking. It relies on
     * recyclerView, which onCreate always sets.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        boolean playingAlbum = isPlayingCurrentPlaylist();

        if (!playingAlbum) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);

        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title is set yet, the
            // title view was dropped, or it still shows no_track, so a title set by a broadcast is
            // kept. playTrack clears trackTitleView to force this replacement.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String text = TimeFormatter.format(seekPosition);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                String text = TimeFormatter.format(duration);
                setTotalTimeText(text);
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the one-second progress poll; progressUpdater keeps itself going from here
            // while playback continues.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // no track
            seekBar.setProgress(0);
        }

        // The listener is set again on every refresh. Only user drags count: they seek the service
        // when it plays this playlist, and update the time text in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromTouch) {
                if (fromTouch && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(position);
                    }
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Decides the play or pause button from the service's playing flag; updatePlayPauseButtons
        // further requires that the service is on this playlist.
        boolean playing = audioService.isPlaying();

        updatePlayPauseButtons(playing);
    }

    /**
     * Shows pause only when playing is true and the service is on this playlist; in every other
     * case play is shown and pause hidden. Both buttons are looked up lazily and skipped if absent
     * from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist;
        if (playing) {
            playingCurrentPlaylist = isPlayingCurrentPlaylist();
        } else {
            playingCurrentPlaylist = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // ********* Shuffle *******

    private void setShuffleMode(
            Playlist.ShuffleMode newMode,
            String message) {
        // Applies the new mode to the activity's playlist, shuffling it when the mode is SHUFFLE,
        // then to the service's playlist, then to the indicator and the stored preference. A toast
        // is shown only for a non-empty message, so the options menu, which passes null, changes
        // the mode silently.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        // When both fields hold the same object, it was already shuffled above; the hasSameOrder
        // check decides whether the service's list gets a shuffle of its own. With no local
        // playlist the service's list is always shuffled.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = newMode;
            boolean shouldShuffle = true;
            if (newMode != Playlist.ShuffleMode.SHUFFLE) {
                shouldShuffle = false;
            } else if (playlist == null) {
                shouldShuffle = true;
            } else if (audioPlaylist.hasSameOrder(playlist)) {
                shouldShuffle = false;
            }
            if (shouldShuffle) {
                audioPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        // Stored with name() so readShufflePref can turn it back into the enum with valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        newMode.name()
                );
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it with the active colour. SEQUENTIAL resets the
     * plain shuffle image and tints it with the inactive colour. Any other mode does the same as
     * SEQUENTIAL but tints inside the switch and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = activeColor;
            Drawable drawable;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    color = inactiveColor;
                    drawable =
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            );
                    button.setImageDrawable(drawable);
                    break;
                default:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp
                    );
                    button.setImageDrawable(drawable);
                    button.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // ******** Repeat Mode *******

    private void setRepeatMode(
            Playlist.RepeatMode newMode,
            String message) {
        // The service takes the repeat mode through its setter, while the local playlist's field
        // is written directly; both, the indicator and the preference all get the same value.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        newMode.name()
                );
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image and ALL_TRACKS the plain repeat image, both ending with
     * the active tint applied after the switch. OFF uses the plain image with the inactive tint,
     * and any other mode tints inside the switch and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color = activeColor;
            Drawable drawable;
            switch (repeatMode) {
                case ONE_TRACK:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp
                    );
                    repeatView.setImageDrawable(drawable);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    );
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(
                            ThemeUtils.getColor(
                                    this,
                                    R.attr.colorPrimary
                            )
                    );
                    color = activeColor;
                    break;
                case OFF:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    );
                    repeatView.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                default:
                    drawable = getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp
                    );
                    repeatView.setImageDrawable(drawable);
                    repeatView.setColorFilter(
                            inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // ******** Receivers ********

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Turns the audio service's local broadcasts into UI updates: playback state changes, seek
         * position, now-playing text and error messages. TRACK_CHANGED is accepted by the filter
         * but needs no action here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast, errors included, is ignored when the service plays another playlist
            // or either side is null, because isPlayingCurrentPlaylist needs both audioService and
            // playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.obviZo.extra.STATE"
                );
                intent.getIntExtra(
                        "com.obviZo.extra.PLAYER_TYPE",
                        0
                );
                // The state extra must hold the exact name of a PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's title at once and resets the position to
                    // zero before any position broadcast arrives; the pause button is shown
                    // already.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blinking time text; Playing and Preparing stop it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)
                                    findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A Stopped player clears the title, unless it is still the no_track text
                        // or unset, which are kept.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // leave the original title
                        } else {
                            // clear the title
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row can show the new
                // playback state.
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.obviZo.extra.SEEK_POSITION",
                            0
                    );
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra(
                        "com.obviZo.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped, a real text is
                // replaced by "", unless the current title is no_track or unset, in which case the
                // new text is shown.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // leave the previous title
                        } else {
                            // clear the title
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.obviZo.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // ******** Player Controls ********

    @Override
    public void onClick(View view) {
        // Handles the player buttons. Play hands this playlist to the service and starts the
        // current index. Pause and stop forward the matching service action. Previous and next go
        // to the service only when it plays this playlist; otherwise they just move the local
        // cursor and redraw the list. The shuffle button toggles the mode, and the repeat button
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view == null) {
            return;
        }
        Intent playingIntent;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    playingIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    // getCurrentIndex can return -1, as the share code checks for, and that value
                    // is sent unchanged as the track index.
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playingIntent.putExtra(
                            "com.obviZo.extra.TRACK_INDEX",
                            currentIndex
                    );
                    playingIntent.putExtra(
                            "com.obviZo.extra.PLAYER_TYPE",
                            0
                    );
                    startService(playingIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    playingIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(playingIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    playingIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(playingIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    playingIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(playingIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    playingIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(playingIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    // SHUFFLE
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
                break;
            default:
                // ignore
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position goes to playTrack, which also returns
        // quietly when the adapter has no item there.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    // ******** Context Menu ********

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the per-track menu. Every entry uses the track's position as its item id, which
        // onContextItemSelected reads back as the index. The ringtone entry appears only when the
        // device has telephony; the others depend only on their enabled flags.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(
                    MENU_GROUP_TRACK_INFO,
                    position,
                    0,
                    R.string.audio_context_menu_track_info
            );
            PlaylistAdapter.addTrackItems(menu, item, position);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && isPhoneFeatureAvailable()) {
            menu.add(
                    MENU_GROUP_RINGTONE,
                    position,
                    0,
                    R.string.audio_context_menu_ringtone
            );
        }
        if (notificationEnabled) {
            menu.add(
                    MENU_GROUP_NOTIFICATION,
                    position,
                    0,
                    R.string.audio_context_menu_notification_sound
            );
        }
        if (alarmEnabled) {
            menu.add(
                    MENU_GROUP_ALARM,
                    position,
                    0,
                    R.string.audio_context_menu_alarm_sound
            );
        }
        if (shareEnabled) {
            menu.add(
                    MENU_GROUP_SHARE,
                    position,
                    0,
                    R.string.audio_context_menu_share
            );
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means no track position was attached, so the framework handles the item.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        int group = item.getGroupId();
        switch (group) {

            // Setting a system sound needs write-settings access first; once that is held,
            // applySoundWithPermission checks the storage permission, otherwise
            // requestWriteSettings asks the user and keeps the choice pending.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, index);
                    }
                }
                break;
            // Shares describeItem's text, or a listening_to sentence with the app name when that
            // text is empty, through a plain-text ACTION_SEND intent; a missing playlist or item
            // shows an error toast instead.
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(
                                                this,
                                                appCode
                                        ));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Download-and-play for a remote, non-live item. A PLAY intent for the track, carrying
            // the playlist id, manager prefix, title and a pending load intent, is wrapped in a
            // PendingIntent that the cache service fires after the download, either directly or
            // through a DOWNLOAD intent when the cache service is not bound. Each PendingIntent
            // gets its own RequestCodes.next() code because PendingIntents whose intents differ
            // only in extras are otherwise matched as the same one.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist audioPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        Intent playingIntent = new Intent(
                                "com.obviZo.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playingIntent.putExtra(
                                "com.obviZo.extra.TRACK_INDEX",
                                index
                        );
                        playingIntent.putExtra(
                                "com.obviZo.extra.PLAYER_TYPE",
                                0
                        );
                        if (audioPlaylist != null) {
                            playingIntent.putExtra(
                                    "com.obviZo.extra.PLAYLIST_ID",
                                    audioPlaylist.id
                            );
                        }
                        playingIntent.putExtra(
                                "com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio272164_PlaylistManager.getActionPrefix()
                        );
                        if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                            playingIntent.putExtra(
                                    "com.obviZo.extra.TITLE",
                                    audioItemTitle
                            );
                        }
                        Intent loadIntent =
                                Audio272164_PlaylistManager.createLoadIntent(
                                        this,
                                        PLAYLIST_FILENAME
                                );
                        playingIntent.putExtra(
                                "com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                        );
                        PendingIntent onDownload =
                                PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playingIntent,
                                        0
                                );
                        if (onDownload != null) {
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.url,
                                        false,
                                        true,
                                        onDownload
                                );
                            } else {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.obviZo.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                serviceIntent.putExtra(
                                        "com.obviZo.extra.FROM_URI",
                                        audioItem.url
                                );
                                serviceIntent.putExtra(
                                        "com.obviZo.extra.AUTOPLAY",
                                        true
                                );
                                serviceIntent.putExtra(
                                        "com.obviZo.extra.AUTOPLAY_INTENT",
                                        onDownload
                                );
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Queues a plain download without auto-play, through the bound cache service when
            // available or through a DOWNLOAD intent otherwise; local and live items are ignored.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                        if (cacheService != null) {
                            cacheService.downloadIfAbsent(audioItem.url);
                        } else {
                            Intent downloadIntent =
                                    new Intent(
                                            "com.obviZo.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            downloadIntent.putExtra(
                                    "com.obviZo.extra.FROM_URI",
                                    audioItem.url
                            );
                            downloadIntent.putExtra(
                                    "com.obviZo.extra.AUTOPLAY",
                                    false
                            );
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback, so while
            // unbound the selection does nothing.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row is ignored.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
                break;
            // For the current row on the service's playlist the service also seeks to 0; for any
            // row the stored cached progress is reset to 0 when the cache service is bound. The
            // list is redrawn only if one of these happened.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(currentPlaylist) && playlist.isCurrentIndex(index)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(
                                    playlist.getUrl(index),
                                    0
                            );
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(
                                playlist.getUrl(index),
                                0
                        );
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service or, when unbound, through a DELETE
            // intent keyed by the item's URL.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String key = audioItem.url;
                        if (cacheService != null) {
                            cacheService.deleteCached(key);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.obviZo.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            deleteIntent.putExtra(
                                    "com.obviZo.extra.FROM_URI",
                                    key
                            );
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, even when a guard above meant nothing was
        // done.
        return true;
    }

    /**
     * Moves the playlist's cursor to index and takes the item from the adapter, so nothing plays
     * until updateRecycler has created one. Then it hands the playlist to the service and sends
     * PLAY with the index. When the service is not bound yet, the same intent is used to bind, and
     * onServiceConnected redraws the controls when the bind completes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) :
                null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(currentPlaylist)) {
                result = true;
            }
        }
        return result;
    }

    // ******** Multi-Media Permissions ********

    private boolean isPhoneFeatureAvailable() {
        // A missing telephony service counts as available; only a phone type of NONE disables
        // ringtone entries.
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) system settings can be written without asking, so only newer devices go
     * through the settings screen.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen, the saved choice is replayed if access is now
        // granted, and dropped otherwise. Other request codes pass straight to the parent.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {

        // The request code is one of the REQUEST_SET_* values handed over by
        // applySoundWithPermission. An empty result array means the request was cancelled. The
        // pending pair is cleared after every result, including codes passed on to the parent.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // if request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // ******* Permission Confirm Dialog *******

    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener
    ) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing with back goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    // ******* Set Ringtone-Related Tasks *******

    private void setSoundFromItem(int index, int type) {
        // Checks in order that external storage is mounted, a playlist exists, the index is valid,
        // the item is not a live stream, and, for a ringtone, that the device has telephony. Each
        // failure ends with a toast naming the sound type. On success the item, the playlist
        // folder and the type go to SetRingtoneService, whose outcome arrives as a local
        // broadcast.
        if (!isExternalStorageMounted()) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)
            );
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.streamType.isLive()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)
                    );
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneFeatureAvailable() && type == SOUND_TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent =
                        new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra(
                        "com.obviZo.SetRingtoneService.AUDIO_ITEM",
                        item
                );
                setRingtoneIntent.putExtra(
                        "com.obviZo.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder
                );
                setRingtoneIntent.putExtra(
                        "com.obviZo.SetRingtoneService.RINGTONE_TYPE",
                        type
                );
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void applySoundWithPermission(int requestCode, int trackIndex) {

        // The pending pair is stored first because the permission request and the rationale dialog
        // both finish asynchronously. Without the storage permission it either shows a rationale
        // dialog, whose OK button makes the request with pendingRequestCode, or requests directly.
        // With the permission already granted, it sets the sound at once and clears the pending
        // pair.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio272164.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            String[] permissions = new String[]{permission};
            ActivityCompat.requestPermissions(
                    this,
                    permissions,
                    requestCode
            );
            return;
        }
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setSoundFromItem(trackIndex, SOUND_TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setSoundFromItem(trackIndex, SOUND_TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setSoundFromItem(trackIndex, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Asks the user before opening the system write-settings screen for the package named in
        // the data URI. The screen's result reaches onActivityResult under REQUEST_WRITE_SETTINGS,
        // where the stored choice is replayed; declining or cancelling clears it here.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message =
                getString(R.string.write_settings_permission_request);
        showConfirmDialog(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // ******** External Storage Status ********

    private static boolean isExternalStorageMounted() {
        // True only for the fully mounted state; read-only and other states count as unmounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ******** Sound Type Names ********

    private String getSoundTypeName(int soundType) {
        // Maps the 1, 2 and 4 sound types to their display names; any other value, such as 3,
        // throws IllegalArgumentException.
        int nameId;
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case SOUND_TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case SOUND_TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    // ******** Toast *******

    private void showToast(String message) {
        // One Toast is created lazily and reused, so rapid shuffle or repeat toggles replace the
        // shown text instead of queueing several toasts.
        if (message == null) {
            return;
        }
        if (message.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    // ******** Broadcast Receivers ********

    private void registerReceivers(LocalBroadcastManager localBroadcastManager) {
        // Each receiver is registered only while its field is null, so repeated onStart calls do
        // not register twice; unregisterReceivers nulls the fields so the next onStart registers
        // again. All three listen on the local broadcast manager only.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Called from onStop, pairing with the registration in onStart.
     */
    private void unregisterReceivers(LocalBroadcastManager localBroadcastManager) {
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    /**
     * Listens for the set-ringtone service's success and error broadcasts; neither needs further
     * action here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obviZo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded playlist while keeping its place. A service that
        // currently holds a different playlist is left untouched. Otherwise the playing index is
        // taken from the service's list if it still points at the service's current item, or found
        // in the new list by item and then by URL, and the playback state is copied across. A
        // service with no playlist simply receives the new one.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist audioPlaylist =
                audioService.getPlaylist();
        if (audioPlaylist != null) {
            Playlist.getLock();
            // When PlaylistManagerReceiver calls this, the playlist field already refers to
            // newPlaylist, so this compares the service's list with the newly loaded one. If they
            // are the same object, the index search is skipped and only the playback state is copied.
            if (audioPlaylist != playlist) {
                if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                int currentPlaylistTrackIndex =
                        audioPlaylist.getCurrentIndex();
                // For example, if the service's list says index 3 but its current item is no
                // longer that entry, the new list is searched, say finding it at 5; if both
                // searches give -1, the new list keeps its own current index.
                if (currentPlaylistTrackIndex == -1 ||
                        !AudioItem.areSame(
                                audioPlaylist.getItem(currentPlaylistTrackIndex),
                                audioService.getCurrentItem())) {
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null) {
                        currentPlaylistTrackIndex =
                                newPlaylist.indexOf(currentItem);
                        if (currentPlaylistTrackIndex == -1) {
                            currentPlaylistTrackIndex =
                                    newPlaylist.indexOf(currentItem.url);
                        }
                    } else {
                        currentPlaylistTrackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(currentPlaylistTrackIndex)) {
                    newPlaylist.setCurrentIndex(currentPlaylistTrackIndex);
                }
            }
            newPlaylist.playbackState =
                    audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED adopt the manager's playlist
     * with the stored modes, sync it to the service, redraw the list and indicators, and LOADED
     * also saves it and redraws the controls. NOT_LOADED starts an expansion. An ERROR with status
     * ERROR_EXPANDING hides the spinner, and SAVED needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playingCurrentlySelectedPlaylist = true;
            if ("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist field, before it is replaced. Parsed as no
                // service OR (service has a playlist AND it is a different one). A service with no
                // playlist therefore still counts as playing this one.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentlySelectedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist =
                        Audio272164_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecycler();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    // Only a loaded playlist is saved here; an expanded one is saved by the
                    // manager itself because expandPlaylist asks for SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (playingCurrentlySelectedPlaylist) {
                        // A true flag means audioService was non-null when the flag was computed,
                        // since a null service sets it to false.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    playingCurrentlySelectedPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist =
                        Audio272164_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecycler();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    if (playingCurrentlySelectedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshSpinner();
            } else if ("com.obviZo.Audio272164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.obviZo.Audio272164.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.obviZo.PlaylistManager.extra.STATUS"
                );
                if (statusName != null) {
                    // The status extra must be the exact name of a PlaylistStatus constant; an
                    // unknown name makes valueOf throw.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            // no action
                            break;
                    }
                }
            }
        }
    }

    // ******** Theme ********

    private void applyToolbarColors(int foregroundColor) {
        // A foreground of -1 means none was supplied, so the active colour comes from the toolbar
        // theme's primary text colour, or stays unchanged if the theme attribute is missing. The
        // inactive colour is derived from it through the same theme. The shuffle and repeat
        // buttons get the inactive tint here; updateShuffleIndicator and updateRepeatIndicator
        // later set the tint that fits each mode.
        if (foregroundColor == -1) {
            int toolbarThemeResId =
                    ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        } else {
            activeColor = foregroundColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeResId =
                ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            inactiveColor =
                    ThemeUtils.getSecondaryColor(
                            ThemeUtils.getThemedContext(this, toolbarThemeResId),
                            activeColor);
        }

        ImageView playView =
                (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView =
                (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleView =
                (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        ImageView prevView =
                (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView =
                (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(
                    activeColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(
                    inactiveColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView =
                (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    // ******** Track Info Dialogs ********

    private boolean isDifferentFromLastBad(String html) {
        // A null value gives false; while lastBadHtml is null, any non-null value counts as
        // different.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the track info fields from a fetch result and opens the info dialog. The work is
     * posted to the main-thread handler, so callers off the main thread can use it, and the
     * progress dialog is removed first. Without info only the item's title is shown. With info,
     * the title is followed by two line breaks and the song title when there is one, and a status
     * block lists online or offline, listeners, peak, maximum and bitrate. Artist, album and year
     * are always blanked, so onPrepareDialog hides those rows.
     */
    void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 info
    ) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info == null || info == TrackInfo2.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String titleAndDescription;
                        if (info.getSongTitle().length() > 0) {
                            titleAndDescription = item.title +
                                    lineSeparator +
                                    lineSeparator +
                                    info.getSongTitle();
                        } else {
                            titleAndDescription = item.title;
                        }
                        StringBuilder infoBuilder = new StringBuilder();
                        // A streamStatus of 0 means offline; any other value shows the online
                        // status line.
                        int resId = info.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        infoBuilder.append(getString(resId));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners
                        ));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners
                        ));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners
                        ));
                        infoBuilder.append(lineSeparator);
                        infoBuilder.append(getString(
                                R.string.metadata_bitrate,
                                info.bitrate
                        ));
                        trackTitle = titleAndDescription;
                        trackShoutcast = infoBuilder.toString();
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.url);
                }
            });
        }
    }

    // ******* AndromoActivity Methods *******

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check looks for a "material" theme through the shared static helper.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Wires the controls and the list, restores saved state, then chooses where the playlist
        // comes from. If the manager is not already loading, an expandable playlist is loaded from
        // its saved file and a fixed one is built straight from the resource arrays. If the
        // manager is busy from an earlier instance, its pending broadcast delivers the playlist,
        // and only the flags and the spinner are set up here.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio272164_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 keeps the id defined in the inflated layout; if inflation
            // returns nothing, the stub is hidden instead.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in many methods below, so the layout
        // must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appCode == -1) {
            appCode = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(SAVE_TRACK_INFO);
            // A saved pendingItem also counts as pending track info, even when the info dialog
            // itself was not open.
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restorePending = false;
        if (!Audio272164_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272164_track_types,
                    R.array.Audio272164_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the track info dialog is open or pending, the load uses a maximum age of 0
                // instead of 86400000 ms, which is 24 hours.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272164/playlist_38";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio272164_track_files,
                        R.array.Audio272164_track_titles,
                        R.array.Audio272164_track_descriptions,
                        R.array.Audio272164_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = resolveShuffleMode();
                resourceBuilder.repeatMode = resolveRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                updateRecycler();
            }
        } else {
            // After recreation the expandable and refresh flags come from the Bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272164_track_types,
                        R.array.Audio272164_track_files);
            }
            if (Audio272164_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 means no swatch colour yet; onToolbarSwatchReady applies the real foreground colour
        // later.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The share action is forced into the toolbar with its own icon, or removed entirely when
        // sharing is off. The refresh item survives only for expandable playlists, and a spinner
        // requested before the menu existed is shown now.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem action = menu.findItem(R.id.share);
            if (action != null) {
                action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (action != null) {
                    action.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    action.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (!needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the modes resolved from
        // preferences; every mode other than SEQUENTIAL marks shuffle as on.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode currentShuffleMode = resolveShuffleMode();
                int itemId;
                switch (currentShuffleMode) {
                    case SEQUENTIAL:
                        itemId = R.id.shuffle_mode_off;
                        break;
                    default:
                        itemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleModeItem2 = shuffleModeMenu.findItem(itemId);
                if (shuffleModeItem2 != null) {
                    shuffleModeItem2.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode currentRepeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem2 = repeatModeMenu.findItem(itemId);
                if (repeatModeItem2 != null) {
                    repeatModeItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {

            // The shuffle entries leave handled false, so after changing the mode the item is
            // still passed to the parent's handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat entries change the mode only when a playlist exists; otherwise the item
            // falls through to the parent.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // This entry always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so updateRecycler scrolls back to
                // it when the expanded playlist arrives.
                saveListState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // With a prepared service, the share text is listening_to around its now-playing text
            // (unless that is no_track), plus the current item's URL when sharable. Otherwise the
            // playlist's current item goes through describeItem. An empty result falls back to
            // listening_to with the app name.
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.url;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            text = describeItem(audioItem);
                        }
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppUtils.getAppName(
                                    this,
                                    appCode
                            ));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent playingIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()
                    );
                    startService(playingIntent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId) {
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem requestedItem = pendingItem;
                if (requestedItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                if (requestedItem.streamType.isLive()) {
                    if (isDifferentFromLastBad(requestedItem.url)) {
                        pendingItem = requestedItem;
                        Audio272164$16 callback = new Audio272164$16(this, requestedItem);
                        MetadataTask2 metadataTask2 = new MetadataTask2(callback);
                        trackInfoTask = metadataTask2;
                        metadataTask2.execute(new String[]{requestedItem.url});
                    } else {
                        showTrackInfo(requestedItem, TrackInfo2.empty());
                    }
                } else {
                    pendingItem = requestedItem;
                    Audio272164$17 callback = new Audio272164$17(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String trackFile = requestedItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name; for
                            // example, folder "sounds" and URL "a.mp3" open "sounds/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + requestedItem.url;
                            }

                            assetInfoTask.execute(getAssets().openFd(trackFile));
                        } catch (IOException iox) {
                            iox.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio272164$18(this, requestedItem));
                            }
                        }
                    } else {
                        MetadataTask metadataTask = new MetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{requestedItem.url});
                    }
                }
                break;
            // Fills the info dialog from the track fields. The title falls back to
            // track_has_no_title, and each of the artist, album, year, stream-status and
            // description sections, with its heading and separator line, is shown only when its
            // text is non-empty.
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text;
                        if (trackTitle == null || trackTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackTitle;
                        }
                        titleView.setText(text);
                    }
                    View artistLabel =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistSeparator =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumLabel =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumSeparator =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumView =
                            (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearLabel =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearSeparator =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearView =
                            (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastLabel =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSeparator =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionLabel =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSeparator =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // description has been laid out, since scrolling before layout would
                            // have no content height to scroll within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton
                                    ) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                return dialog;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(Audio272164.this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return to the screen. A status of EXPANDED
        // starts a new expansion, SAVED reloads the file if it is older than 24 hours, and any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio272164_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Binds to the audio service with a START intent and to the cache service unless a bind is
        // already done or pending, then registers the receivers. The UI refresh at the end usually
        // runs before the bind completes and shows the idle state until onServiceConnected redraws
        // it.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent(
                    "com.obviZo.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            startIntent.putExtra(
                    "com.obviZo.extra.PLAYER_TYPE",
                    0
            );
            bindService(startIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        registerReceivers(localBroadcastManager);
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListPosition can scroll back after
        // the list is rebuilt.
        saveListState();
        retaining = false;
    }

    @Override
    public void onStop() {
        // Undoes onStart. An expandable playlist is saved unless the manager is busy, the cache
        // pass is cancelled, both services are unbound if bound or still pending, and the
        // receivers are unregistered. The cached title view and seek bar are dropped so the next
        // start looks them up again, and the spinner is hidden.
        super.onStop();

        if (playlistExpandable && !Audio272164_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
        }

        unregisterReceivers(localBroadcastManager);

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {
        // Cancels any track info fetch still running and stops the blinker, so neither touches
        // views after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The track info scroll offset is read from the live dialog only while it is showing;
        // otherwise the field keeps its last value and is not written to the Bundle.
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(SAVE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackTitle);
        outState.putString(TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackArtist);
        outState.putString(TRACK_INFO_YEAR, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);

        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(
                        toolbarColor
                );
            }
        }

        applyToolbarColors(foregroundColor);
    }

}
