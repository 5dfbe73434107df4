/*
 * Hosts an audio playlist screen: it shows the tracks of one playlist, drives playback through a
 * bound AudioService, and offers per-track actions such as track info, caching, sharing and
 * setting a track as ringtone, notification or alarm sound. The playlist is built from resource
 * arrays, or, when it is expandable, loaded or expanded by the Audio271799_PlaylistManager
 * service, which hands it back through the static setLoadedPlaylist/getLoadedPlaylist slot and a
 * local broadcast. onStart binds the audio and cache services and registers three local receivers,
 * and onStop undoes all of it. The playlist, audioService and audioCacheService fields are shared
 * by the button handlers, receivers, dialogs and the background CacheSyncTask. The
 * pendingRequestCode/pendingRequestArg pair and the pendingItem/pendingTask pair carry multi-step
 * flows across permission prompts and dialogs.
 */
package com.obviZo;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

/**
 * Receives three kinds of input through its interfaces. Clicks on the transport buttons arrive in
 * onClick, taps on playlist rows in onItemClick, and context menu requests for rows in
 * onCreateItemContextMenu.
 */
public class Audio271799 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean sEnabled = true;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set to -1 in the constructor, meaning not yet resolved; onCreate replaces it with the theme
     * accent color. It is also passed to AppUtils.getAppName when share text falls back to the app
     * name.
     */
    int accentColor;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK and cancel handlers
     * clear it, and it is saved and restored so onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings are written by showTrackInfoDialog, read by onPrepareDialog for
     * dialog 2, and kept across recreation under their own instance-state keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState captures it and the
     * prepare step re-applies it; a freshly built dialog gets 0.
     */
    int trackInfoScrollY;
    /**
     * Compared by isChangedHtml against a live stream's url to decide whether to fetch fresh
     * metadata. It is volatile so reads from other threads see the latest write, and it is saved
     * under the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    /**
     * serviceBound becomes true only once the connection callback runs. serviceBinding marks a
     * bind request in flight. onStop unbinds when either is set, so a bind that has not connected
     * yet is released too.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Holds bindService's return value from onStart, so true means the bind request was accepted
     * even before onServiceConnected has run.
     */
    private boolean cacheBound;
    /**
     * The show* flags gate the ringtone, notification, alarm and share context menu entries and
     * the share toolbar action; the constructor turns all of them on.
     */
    private boolean showRingtoneMenu;
    private boolean showNotificationMenu;
    private boolean showAlarmMenu;
    private boolean showShareMenu;
    private boolean showShareAction;
    private int toolbarColor;
    /**
     * Tints for the control icons. The active color is used for buttons and time text and for a
     * mode that is on; the inactive color is for shuffle or repeat when off. applyThemeColors
     * replaces the constructor's starting value.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * Toggled by the blinker's runnable on each tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor, so posted work runs on the thread that built the activity.
     * showTrackInfoDialog relies on it to do dialog work from task callbacks.
     */
    private final Handler handler;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Shared by every instance; the static initializer at the bottom of the class creates it.
     */
    private static AndromoActivity.ParentHelper activityHelper;
    /**
     * The playlist this screen shows. It can be replaced by the service's own instance when both
     * describe the same playlist, or by a freshly loaded or expanded one from the playlist
     * manager.
     */
    private Playlist playlist;
    private AudioService audioService;
    private View trackInfoView;
    /**
     * autoPlayIndex comes from the "AutoPlayTrack" intent extra and defaults to -1.
     * autoPlayPending asks for track 0. Whichever of onServiceConnected or refreshPlaylistView
     * runs with both a playlist and a service present consumes them and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayIndex;
    private boolean isRetainingInstance;
    /**
     * refreshAnimating records a requested refresh animation while the refresh menu item does not
     * exist yet. onCreateOptionsMenu starts the animation once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Decides whether the refresh action stays in the options menu. It is set for expandable
     * playlists and restored from instance state.
     */
    private boolean needsRefresh;
    private boolean playlistExpandable;
    /**
     * The text last given to the title view. setTrackTitle stores it even when the view is
     * missing. It is saved across recreation and compared with the "no track" string to decide
     * whether to overwrite the title.
     */
    private String statusText;
    private int displayRotation;
    /**
     * Remember which sound action was asked for (1 ringtone, 2 notification, 3 alarm) and for
     * which track position, across the settings screen, the permission prompt and its callback. A
     * value of -1 means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingRequestArg;
    /**
     * One Toast is reused so a rapid series of messages replaces the text instead of queuing
     * several toasts.
     */
    private Toast toast;
    private Runnable progressUpdater;
    private ServiceConnection serviceConnection;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ServiceConnection cacheConnection;
    private AudioCacheService audioCacheService;
    private BlinkTimer blinker;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the fetch running for
     * it. The progress dialog's cancel handler, showTrackInfoDialog and onDestroy clear both. A
     * non-null pendingItem is saved in instance state.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdViewHolder pendingLoader;

    public Audio271799() {
        this.playerType = PlayerType.STREAM;
        this.accentColor = -1;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneMenu = true;
        this.showNotificationMenu = true;
        this.showAlarmMenu = true;
        this.showShareMenu = true;
        this.showShareAction = true;
        // Starting tint until applyThemeColors computes the real colors from the theme or toolbar
        // swatch.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayIndex = -1;
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
        this.toast = null;
        // Updates the seek bar and current-time text once, then reposts itself after 1000 ms while
        // the service reports playing, so the loop ends by itself on pause or stop. onStop sets
        // progressBar to null, which also ends the loop on its next run.
        this.progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        final int position = audioService.getCurrentPosition();
                        // The service returns -1 when it has no position; the time text then shows
                        // "0:00" instead of a formatted time.
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            progressBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                // The binder is expected to be a ServiceBinder whose service reference may yield
                // null; the later audioService checks cover that case.
                audioService = (AudioService) ((ServiceBinder) binder).service.get();
                serviceBound = true;
                // Draws the playback controls from the service state first, so they are correct
                // before the playlist is reconciled below.
                refreshPlaybackUi();
                if (audioService != null && isPlayingPlaylist()) {
                    final AudioService.PlaybackState state = audioService.getState();
                    // When the service is paused on this playlist the time display stops blinking.
                    if (state == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.stop();
                    }
                }
                // Reconciles the two playlists. If the service holds the same playlist, the
                // activity adopts the service's instance so both share one current index and
                // state. If the service holds none or an empty one, it receives ours. A different
                // non-empty service playlist is left alone.
                if (Audio271799.this.playlist != null && audioService != null) {
                    final Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        if (Audio271799.this.playlist.isSamePlaylist(serviceList)) {
                            Audio271799.this.playlist = serviceList;
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                ((PlaylistAdapter)adapter).setPlaylist(serviceList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(Audio271799.this.playlist);
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // An explicit index from the launching intent takes priority over the plain
                    // pending flag. For example, AutoPlayTrack=2 plays track 2 and clears both
                    // markers; with no index but autoPlayPending set, track 0 plays.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
                // Icons come from the effective modes, where the saved preference wins over
                // playlist or service values.
                updateShuffleIcon(getEffectiveShuffleMode());
                updateRepeatIcon(getEffectiveRepeatMode());
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                // Only serviceBound is cleared here; audioService stays non-null, so later calls
                // still reach the old reference.
                serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
                cacheBound = true;
                // The current cache file is set, and the older per-activity cache file is merged
                // in and deleted, before the sync task starts. The task therefore runs after both
                // calls on every connect.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Audio271799_cache.dat");

                // A new task is created per connection because an AsyncTask instance can run only
                // once; the activity reference is set before execute so doInBackground can read
                // it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio271799.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                pendingLoader = null;
            }
        };
        // Each tick flips the current-time view's visibility, which makes the time blink while
        // nothing is playing or while playback is preparing.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Builds the string from "Audio": lowercasing gives "audio" and the suffix gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource, not from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" style.
        return Audio271799.activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio271799_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Stores the request, then checks the storage write permission. If it is missing, the system
     * prompt is either shown directly or preceded by an explanatory dialog, and the outcome
     * arrives in onRequestPermissionsResult under the same request code. If it is granted,
     * setAsSound runs at once. Request codes 1, 2 and 3 map to sound types 1, 2 and 4, matching
     * getSoundTypeName's ringtone, notification and alarm.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        // A result other than 0 (PackageManager.PERMISSION_GRANTED) means the permission is not
        // granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale flag is true when the user declined before without choosing not to be
            // asked again; the explanation dialog is shown first in that case.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the stored field, which holds the same code set a few lines
                                // above, because the listener runs later after the dialog is
                                // answered.
                                ActivityCompat.requestPermissions(Audio271799.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio271799.this.pendingRequestCode);
                                break;
                            }
                            // Any button other than OK falls through to the negative case and
                            // drops the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Dismissing the dialog with back or an outside tap also drops the pending
                    // request, so no stale code is acted on later.
                    public void onCancel(final DialogInterface dialog) {
                        Audio271799.this.pendingRequestCode = -1;
                        Audio271799.this.pendingRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: act now, then clear the pending pair because no callback
            // will follow.
            switch (requestCode) {
                case 1: {
                    this.setAsSound(position, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(position, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(position, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingRequestArg = -1;
        }
    }

    /**
     * Stores the request and asks the user to allow system-settings writes. OK opens the system
     * screen for this package with request code 50. onActivityResult then rechecks
     * canWriteSettings and continues with ensureStoragePermission, so a sound action needs both
     * grants in that order.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestArg = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obviZo"));
                        Audio271799.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                Audio271799.this.pendingRequestCode = -1;
                Audio271799.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. A separate
     * cancel listener covers dismissal without a button.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches transport buttons by view id. Play, stop and pause need a bound service and do
     * nothing without one. Previous and next fall back to moving the local playlist cursor when
     * the service is not playing this playlist.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands our playlist to the service before starting it, so playing
                    // switches the service to this screen's playlist. The start index is the
                    // playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return;
                }
                return;
            }
            else if (id != R.id.pause) {
                if (id != R.id.stop) {
                    if (id == R.id.prev) {
                        // When the service is playing this playlist, the previous action goes to
                        // the service. Otherwise only the local cursor moves and the list redraws
                        // to show the new current row.
                        if (this.isPlayingPlaylist()) {
                            this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        } else if (this.playlist != null) {
                            this.playlist.previous();
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (id == R.id.next) {
                        if (this.isPlayingPlaylist()) {
                            this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        } else if (this.playlist != null) {
                            // Manual advance reason marks a user step rather than an end-of-track
                            // advance.
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (id == R.id.indicator_shuffle) {
                        // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                        // SEQUENTIAL, with a toast naming the new state.
                        final Playlist.ShuffleMode currentMode = this.getEffectiveShuffleMode();
                        if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        } else {
                            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    else if (id == R.id.indicator_repeat) {
                        final Playlist.RepeatMode currentMode2 = this.getEffectiveRepeatMode();
                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF on each
                        // press.
                        switch (currentMode2) {
                            case OFF: {
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            }
                            case ONE_TRACK: {
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            }
                            case ALL_TRACKS: {
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            }
                        }
                    }
                    return;
                }
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return;
                }
            }
            else if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                return;
            }
        }
    }

    /**
     * The menu item's id is the playlist position and its group id selects the action, matching
     * the menu.add calls in onCreateItemContextMenu. Handled groups return true even when a show
     * flag or missing playlist made the action a no-op; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info: storing the item and showing dialog 3 makes onPrepareDialog start the
            // matching metadata fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Sound actions first need system-settings write access, then storage permission. Each
            // path ends in setAsSound with the position kept in pendingRequestArg.
            case 1: {
                if (this.showRingtoneMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmMenu) {
                    if (this.canWriteSettings()) {
                        this.ensureStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share builds the now-playing text for the chosen track. Empty text falls back to
            // "listening to" plus the app name, and a toast explains a missing item or playlist.
            case 4: {
                if (this.showShareMenu) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = this.buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download-then-play is offered only for remote, non-live items. A play intent for
            // this track, wrapped in a PendingIntent, goes to the cache service, which can fire it
            // once the file is ready.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.streamType.isLive()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next().
                        // With flags 0, a matching existing PendingIntent would otherwise be
                        // reused with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                        // Besides the track index, the play intent carries the playlist id, the
                        // manager's action prefix, the track title when non-empty, and a
                        // PendingIntent that loads the saved playlist file.
                        if (playlist != null) {
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio271799_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.obviZo.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio271799_PlaylistManager.createLoadIntent(this, "Audio271799_playlist.json");
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent carrying the autoplay
                            // intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.url, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Caches a remote, non-live track without playing it, through the bound service if
            // present or a DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.streamType.isLive()) {
                        if (this.audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        } else {
                            this.audioCacheService.downloadIfAbsent(item.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the action does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups simply play the track at this position.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track; other rows are ignored.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the beginning. For the current track of the service's playlist it seeks
            // to 0 and resets the cached progress. For other tracks it only resets the cached
            // progress, which needs the bound cache service. The list redraws only if something
            // changed.
            case 18: {
                boolean needUpdate = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.trackIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        }
                        needUpdate = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        final RecyclerView.Adapter adapter2 = this.playlistView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                            this.startService(cacheIntent);
                        } else {
                            this.audioCacheService.deleteCached(item.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the share text as "title (artist, album, year)", skipping empty parts and the
     * parentheses when all three are empty. For example, title T, artist X, no album and year Y
     * gives "T (X, Y)". When the item allows sharing its URL, a space and the URL follow.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String detail = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDetail = detail != null && detail.length() > 0;
                String trackTitle;
                if (hasArtist || hasAlbum || hasDetail) {
                    trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle = trackTitle + ", " + album;
                        }
                        if (hasDetail) {
                            trackTitle = trackTitle + ", " + detail;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasDetail) {
                            trackTitle = trackTitle + ", " + detail;
                        }
                    } else if (hasDetail) {
                        trackTitle += detail;
                    }
                    trackTitle += ")";
                } else {
                    trackTitle = title;
                }
                if (item.shouldShareUrl()) {
                    nowPlayingText = trackTitle;
                    if (trackTitle.length() > 0) {
                        nowPlayingText = trackTitle + " ";
                    }
                    nowPlayingText += item.url;
                } else {
                    nowPlayingText = trackTitle;
                }
            } else {
                final String uri = item.url;
                if (uri != null) {
                    if (uri.length() > 0) {
                        nowPlayingText = item.url;
                    }
                }
            }
        }
        // Non-empty text is wrapped in the listening_to string; empty text returns "" so callers
        // can choose their own fallback.
        return nowPlayingText.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up, the
     * RecyclerView is set up before any playlist reaches the adapter, and saved state is read
     * before deciding how to load the playlist, because the track info flags change the load age.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio271799_activity_title);
        final ViewStub listStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (listStub != null) {
            listStub.setLayoutResource(R.layout.music_controls);
            // Passing -1 as the inflated id keeps the id the inflated layout declares.
            listStub.setInflatedId(-1);
            final View listView = listStub.inflate();
            if (listView == null) {
                listStub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only after inflation because they live in the stubbed layout.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton buttonPrev = (ImageButton)this.findViewById(R.id.prev);
        if (buttonPrev != null) {
            buttonPrev.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton buttonNext = (ImageButton)this.findViewById(R.id.next);
        if (buttonNext != null) {
            buttonNext.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton buttonShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setOnClickListener((View.OnClickListener)this);
        }
        final ImageButton buttonRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setOnClickListener((View.OnClickListener)this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager((RecyclerView.LayoutManager)this.layoutManager);
        // The accent color is resolved only once; a value set earlier is kept.
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        boolean showingDetail = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was interrupted by recreation. showingDetail
            // then forces a fresh playlist load below.
            showingDetail = (this.pendingItem != null);
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested for auto-play.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is idle, an expandable playlist is loaded from the saved file with a
        // 86,400,000 ms (24 hour) limit, or 0 when an info dialog or fetch is being restored. A
        // fixed playlist is built at once from the resource arrays.
        if (!Audio271799_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271799_track_types, R.array.Audio271799_track_files);
            if (this.playlistExpandable) {
                long maxAgeMilliSecs = 86400000L;
                this.needsRefresh = true;
                if (this.showingTrackInfo || showingDetail) {
                    maxAgeMilliSecs = 0L;
                }
                this.loadSavedPlaylist(maxAgeMilliSecs);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // This id also appears in expandPlaylist, where it marks the same playlist for
                // isSamePlaylist checks.
                builder.id = "Audio271799/playlist_8";
                final Playlist.PlaylistBuilder builder2 = builder.addTracks(this, R.array.Audio271799_track_files, R.array.Audio271799_track_titles, R.array.Audio271799_track_descriptions, R.array.Audio271799_track_types);
                builder2.source = Playlist.PlaylistSource.AUTOMATIC;
                builder2.shuffleMode = this.getEffectiveShuffleMode();
                builder2.repeatMode = this.getEffectiveRepeatMode();
                builder2.ownerName = this.getClass().getName();
                this.playlist = builder2.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio271799_track_types, R.array.Audio271799_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Audio271799_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume
        // on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A swatch color of -1 means none was found, and the controls keep their background. The
     * scheme value is passed to applyThemeColors, where -1 again means take colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int scheme) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout list = (LinearLayout)this.findViewById(R.id.music_controls);
            if (list != null) {
                list.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(scheme);
    }

    /**
     * The active color is the given color, or the toolbar theme's primary text color when -1 is
     * passed. The inactive color is the theme's secondary color derived from the active one.
     * Without a toolbar_theme attribute (resource id 0) both keep their previous values, and
     * inactive equals active.
     */
    private void applyThemeColors(final int fallbackAccent) {
        if (fallbackAccent == -1) {
            int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.activeColor = fallbackAccent;
        }
        this.inactiveColor = this.activeColor;
        int resId2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId2 != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId2), this.activeColor);
        }
        final ImageView imagePlay = (ImageView)this.findViewById(R.id.play);
        if (imagePlay != null) {
            imagePlay.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imagePause = (ImageView)this.findViewById(R.id.pause);
        if (imagePause != null) {
            imagePause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView text = (TextView)this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        final TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.activeColor);
        }
        final ImageView imagePrev = (ImageView)this.findViewById(R.id.prev);
        if (imagePrev != null) {
            imagePrev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageNext = (ImageView)this.findViewById(R.id.next);
        if (imageNext != null) {
            imageNext.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when a mode is on.
        final ImageView buttonShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null) {
            buttonShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView buttonRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null) {
            buttonRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.activeColor);
        }
    }

    /**
     * Asks the playlist manager to read the saved playlist file no older than maxAgeMilliSecs. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the
     * latter into an expand request.
     */
    private void loadSavedPlaylist(final long maxAgeMilliSecs) {
        final Intent loadIntent = new Intent("com.obviZo.Audio271799.PlaylistManager.action.LOAD", null, this, Audio271799_PlaylistManager.class);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271799_playlist.json");
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        this.startService(loadIntent);
    }

    /**
     * Returns false for null. With lastHtml null, any non-null value counts as changed; otherwise
     * it is true only when the text differs.
     */
    private boolean isChangedHtml(final String html) {
        return html != null && !html.equals(this.lastHtml);
    }

    /**
     * Managed dialogs: the framework calls this once per id and onPrepareDialog on every show.
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for refilling. Dialog
     * 3 is an indeterminate progress dialog while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio271799.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio271799.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) builds a fresh one and starts a new fetch.
                        if (Audio271799.this.pendingTask != null) {
                            Audio271799.this.pendingTask.cancel(true);
                            Audio271799.this.pendingTask = null;
                            Audio271799.this.pendingItem = null;
                            Audio271799.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stream info, description) shows
     * its heading, rule and text only when its string is non-empty; otherwise all three are
     * hidden. For dialog 3, the fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the "no title" string instead.
                    textView.setText((CharSequence)((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText((CharSequence)this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText((CharSequence)this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText((CharSequence)this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText((CharSequence)this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog lays out its text;
                            // scrolling before layout would have no content to move. The offset is
                            // the saved one, or 0 for newly shown info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio271799.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams fetch metadata only when their URL differs from lastHtml. Otherwise
                // the dialog opens at once with empty info, which shows the title without stream
                // details.
                if (item.streamType.isLive()) {
                    if (this.isChangedHtml(item.url)) {
                        this.pendingItem = item;
                        final Audio271799$16 callback2 = new Audio271799$16(this, item);
                        final MetadataTask2 metadataTask2 = new MetadataTask2(callback2);
                        this.pendingTask = metadataTask2;
                        metadataTask2.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfoDialog(item, TrackInfo2.empty());
                    return;
                }
                // Other tracks read tags either from an asset file descriptor or from their URL,
                // and report to the same callback either way.
                this.pendingItem = item;
                final Audio271799$17 callback = new Audio271799$17(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.pendingTask = assetTask;
                    try {
                        final String mediaUri = item.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets inside a playlist folder are opened by path. For example, folder
                        // "music" and URL "a.mp3" give "music/a.mp3"; a null or empty folder uses
                        // the URL as is.
                        final String filename = (folder != null && !"".equals(folder)) ? folder + "/" + mediaUri : mediaUri;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(filename) });
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio271799$18(this, item));
                        }
                        return;
                    }
                }
                final MetadataTask metadataTask = new MetadataTask(callback);
                this.pendingTask = metadataTask;
                metadataTask.execute(new String[] { item.url });
                return;
            }
            // With no item to look up, for example after state was restored without one, a
            // different callback is posted.
            if (this.handler != null) {
                this.handler.post(new Audio271799$19(this));
            }
        }
    }

    /**
     * Clears the pending fetch state at once, then posts the UI work to the handler so it runs on
     * the handler's thread even when a task calls in from elsewhere. It closes the progress
     * dialog, fills the track info fields and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio271799.this.removeDialog(3);
                    // Only a real result adds stream details; the shared empty instance, compared
                    // by identity, or null shows the item title alone.
                    if (info != null && info != TrackInfo2.empty()) {
                        final String crLf = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A song title from the metadata goes below the item title after a
                            // blank line.
                            Audio271799.this.trackInfoTitle = item.title + crLf + crLf + info.getSongTitle();
                        } else {
                            Audio271799.this.trackInfoTitle = item.title;
                        }
                        final StringBuilder sb = new StringBuilder();
                        // Stream status 0 reads as offline and any other value as online, followed
                        // by current and unique listeners, peak, maximum and bitrate on separate
                        // lines.
                        sb.append(Audio271799.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crLf).append(Audio271799.this.getString(R.string.metadata_current_listeners, new Object[] { info.currentListeners, info.uniqueListeners })).append(crLf).append(Audio271799.this.getString(R.string.metadata_peak_listeners, new Object[] { info.peakListeners })).append(crLf).append(Audio271799.this.getString(R.string.metadata_max_listeners, new Object[] { info.maxListeners })).append(crLf).append(Audio271799.this.getString(R.string.metadata_bitrate, new Object[] { info.bitrate }));
                        Audio271799.this.trackInfoShoutcast = sb.toString();
                    } else {
                        Audio271799.this.trackInfoTitle = item.title;
                        Audio271799.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections hide, and the
                    // description comes from the item itself.
                    Audio271799.this.trackInfoArtist = "";
                    Audio271799.this.trackInfoAlbum = "";
                    Audio271799.this.trackInfoYear = "";
                    Audio271799.this.trackInfoDescription = item.description;
                    Audio271799.this.trackInfoScrollY = 0;
                    Audio271799.this.showingTrackInfo = true;
                    Audio271799.this.showDialog(2);
                    Audio271799.this.isChangedHtml(item.url);
                }
            });
        }
    }

    /**
     * Keeps the share item as a toolbar action only when showShareAction is set. The refresh item
     * stays only when needsRefresh is set, and a refresh animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always match the
     * current effective modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subitem = null;
                final Playlist.ShuffleMode mode = this.getEffectiveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subitem = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subitem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu submenu2 = repeatItem.getSubMenu();
            if (submenu2 != null) {
                MenuItem subitem2 = null;
                final Playlist.RepeatMode mode2 = this.getEffectiveRepeatMode();
                switch (mode2) {
                    case ONE_TRACK: {
                        subitem2 = submenu2.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        subitem2 = submenu2.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default: {
                        subitem2 = submenu2.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (subitem2 != null) {
                    subitem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved before expanding so the reloaded list can scroll back to
            // it.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices apply only when a playlist exists; otherwise they are left to the
            // superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Share text comes from the service when it has a prepared track, skipping the "no
            // track" placeholder and adding the URL when allowed. Otherwise it comes from the
            // playlist's current item, and as a last resort from the app name.
            case R.id.share: {
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                final Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Seeds the manager with a playlist carrying this screen's id, modes and owner but no tracks,
     * then asks it to expand from the track resource arrays and save the result to the playlist
     * file. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until
     * then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.obviZo.Audio271799.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio271799_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio271799/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getEffectiveShuffleMode();
        builder.repeatMode = this.getEffectiveRepeatMode();
        builder.ownerName = this.getClass().getName();
        Audio271799_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271799_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271799_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271799_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271799_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271799_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Request code 50 is the return from the write-settings screen. With the grant present and a
     * request still pending, it continues to the storage step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestArg != -1) {
                    this.ensureStoragePermission(this.pendingRequestCode, this.pendingRequestArg);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-empty result whose first entry is 0 (granted) runs setAsSound for the stored position.
     * An empty array, which occurs when the prompt is interrupted, counts as denied. The pending
     * pair is cleared in every branch.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingRequestArg, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestArg = -1;
    }

    /**
     * The dialog's scroll offset is read from the live view only while the info dialog is showing;
     * otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshAnimating);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service unless a bind is already done or in flight, binds the cache service,
     * registers three local receivers and redraws the controls. Every step is guarded so a
     * repeated onStart does not bind or register twice. onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent startIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created only when the field is null; onStop unregisters them and sets the
        // fields back to null.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio271799.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, stops the
     * sync task, unbinds both services and unregisters the receivers. Views are cleared so they
     * are looked up again later.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio271799_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // A null titleView makes refreshPlaybackUi rewrite the title on the next start, and a null
        // progressBar ends the progress update loop.
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.isRetainingInstance = false;
    }

    /**
     * Cancels any running info fetch and stops the blinker before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions, which an adapter can report for a row no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Group ids here match the cases in onContextItemSelected, and each entry's item id is the row
     * position. The ringtone entry needs a device with a phone radio, while the other sound
     * entries depend only on their show flags.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle((CharSequence)item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, position);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneMenu && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * When coming back to an expandable playlist, an EXPANDED status triggers a new expansion and
     * a SAVED status reloads the file with the 24-hour limit. Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio271799_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadSavedPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter yields an item at that
     * index and the service is bound. Otherwise only the cursor changes.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Clearing titleView makes the next refreshPlaybackUi write the new track's title.
            this.titleView = null;
            // If the service is not connected yet, it is bound with the same intent; the UI
            // refresh then happens in onServiceConnected.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    // Carries the service's current track and playback state over to a newly loaded playlist.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.getLock();
                // Only a separate but equivalent service playlist needs its position copied. A
                // different playlist ends the method without handing anything to the service.
                if (servicePlaylist != this.playlist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when its item matches the
                    // service's current item. Otherwise the current item is found in the new
                    // playlist by item, then by URL; -1 remains when neither matches.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the service already holds this activity's
                // playlist instance.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.trackIndex = 0;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. The service's
     * playlist is reshuffled only if its order differs from ours. The mode is then stored under
     * PLAYLIST_MODE so getEffectiveShuffleMode returns it on later runs.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (this.playlist != null) {
                    if (playlist.hasSameOrder(this.playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        final SharedPreferences settings = this.getAppPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before the next
                // read.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint and SHUFFLE uses the active tint;
     * any other mode is drawn like SEQUENTIAL.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int tintColor;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the local playlist, redraws the icon and stores it under
     * REPEAT_MODE for later runs.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences settings = this.getAppPrefs();
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            this.showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tintColor;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play runs only when the service is stopped, or paused
     * on another playlist, so ongoing playback of this list is not restarted; either way the
     * request is consumed.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter((RecyclerView.Adapter)new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio271799));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved even if the view is
     * not present yet.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText((CharSequence)title);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence)timeText);
        }
    }

    /**
     * Shows pause while playing and play otherwise. Playing counts only when the service is
     * playing this screen's playlist, so another screen's playback shows the play button here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean playing = isPlaying && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        // Needs currentTimeView already looked up; before that the call does nothing.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.start();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the service playing this playlist, the seek bar is enabled and scaled to the duration,
     * times and title are filled, the progress loop starts if playing, and a seek listener is
     * attached. Otherwise the bar is disabled and zeroed, the title shows "no track", and the time
     * blinks.
     */
    private void refreshPlaybackUi() {
        this.progressBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.progressBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.progressBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.progressBar.setMax(this.audioService.getDuration());
                    // The service's title replaces the shown one only when no title is known yet
                    // or it still shows the "no track" text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String time = "0:00";
                    final int position = this.audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown and shows "0:00".
                    if (position != -1) {
                        this.progressBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.progressBar.setProgress(0);
                    }
                    this.setCurrentTimeText(time);
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    this.setTotalTimeText(time);
                    if (this.audioService.isPlaying()) {
                        this.progressBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressBar.setProgress(0);
                }
                final SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek the service, and only while this playlist plays;
                        // programmatic progress updates pass fromUser false and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                };
                this.progressBar.setOnSeekBarChangeListener(listener);
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.progressBar.setEnabled(false);
                this.progressBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.startTitleBlink();
                final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) no runtime grant is needed to write system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing telephony manager is treated as having a phone; otherwise phone type 0
        // (PHONE_TYPE_NONE) means no phone radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private SharedPreferences getAppPrefs() {
        // Shuffle and repeat modes live in these app-wide preferences, while list position uses
        // the activity's own preferences.
        return this.getSharedPreferences("com.obviZo.AudioActivity", 0);
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void restoreListPosition() {
        final SharedPreferences settings = this.getPreferences(0);
        if (settings != null) {
            // Defaults to the top row when no position was saved.
            final int index = settings.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 (no row fully visible) is stored as 0. The playback state name and current index
            // are saved too when a playlist exists.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences settings = this.getPreferences(0);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Maps 1, 2 and 4 to the ringtone, notification and alarm names, and throws for any other
     * value. The callers in this class pass only those three.
     */
    private String getSoundTypeName(final int type) {
        int resId = -1;
        switch (type) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and, for a ringtone, that the device has a phone. Each
     * failure shows its own toast. Otherwise SetRingtoneService receives the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(final int position, final int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, (CharSequence)this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = this.getAppPrefs();
        if (settings != null) {
            // SEQUENTIAL is the default when nothing is stored. A stored name that is not a
            // constant makes valueOf throw IllegalArgumentException.
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = this.getAppPrefs();
        if (settings != null) {
            // OFF is the default when nothing is stored; unknown names throw like the shuffle
            // lookup.
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // The stored preference always decides when preferences are available. The fallbacks
        // (playlist, then service, then SEQUENTIAL) apply only if getAppPrefs returned null.
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Same precedence as shuffle: the stored preference, then playlist, service and finally
        // OFF.
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, (CharSequence)"", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)text);
                this.toast.show();
            }
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE request starts, because
     * the request carries only the file name. The PLAYLIST_SAVED broadcast that follows needs no
     * action here.
     */
    private void savePlaylistFile() {
        final Intent saveIntent = new Intent("com.obviZo.Audio271799.PlaylistManager.action.SAVE", null, this, Audio271799_PlaylistManager.class);
        saveIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271799_playlist.json");
        Audio271799_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * If the refresh item exists its action view expands now; otherwise refreshAnimating records
     * the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshAnimating = false;
        } else {
            this.refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshAnimating = false;
    }

    static {
        Audio271799.activityHelper = new AndromoActivity.ParentHelper();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded playlist replaces the current one,
     * takes the effective modes, is synced with the service and redrawn. NOT_LOADED triggers an
     * expansion, an ERROR with status ERROR_EXPANDING stops the refresh animation, and
     * PLAYLIST_SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String actionText = intent.getAction();
            if ("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionText)) {
                // samePlaylist is computed against the old playlist before it is replaced. A
                // service with no playlist also counts as same, so it gets the new one. It stays
                // false without a bound service, which keeps the later audioService use behind a
                // non-null check.
                boolean samePlaylist = false;
                if (Audio271799.this.audioService != null) {
                    if (Audio271799.this.audioService.getPlaylist() != null) {
                        if (Audio271799.this.audioService.getPlaylist().isSamePlaylist(Audio271799.this.playlist)) {
                            samePlaylist = true;
                        }
                    } else {
                        samePlaylist = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Audio271799.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio271799.this.getEffectiveShuffleMode();
                final Playlist newPlaylist = Audio271799_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio271799.this.playlist = newPlaylist;
                    Audio271799.this.playlist.repeatMode = repeatMode;
                    Audio271799.this.playlist.shuffleMode = shuffleMode;
                    Audio271799.this.syncServicePlaylist(Audio271799.this.playlist);
                    Audio271799.this.refreshPlaylistView();
                    Audio271799.this.updateShuffleIcon(Audio271799.this.getEffectiveShuffleMode());
                    Audio271799.this.updateRepeatIcon(Audio271799.this.getEffectiveRepeatMode());
                    // A loaded playlist is written back to the file right away; an expanded one
                    // was already saved by the manager at the caller's request.
                    Audio271799.this.savePlaylistFile();
                    if (samePlaylist) {
                        Audio271799.this.audioService.setPlaylist(Audio271799.this.playlist);
                        Audio271799.this.audioService.trackIndex = 0;
                    }
                    Audio271799.this.refreshPlaybackUi();
                    if (Audio271799.this.audioService != null && Audio271799.this.isPlayingPlaylist()) {
                        final AudioService.PlaybackState state = Audio271799.this.audioService.getState();
                        // If the service is paused on this playlist the blinking stops, as it does
                        // in onServiceConnected.
                        if (state == AudioService.PlaybackState.Paused && Audio271799.this.blinker != null) {
                            Audio271799.this.blinker.stop();
                        }
                    }
                }
            } else if ("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionText)) {
                Audio271799.this.expandPlaylist();
            } else if ("com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionText)) {
                boolean samePlaylist = false;
                if (Audio271799.this.audioService != null) {
                    if (Audio271799.this.audioService.getPlaylist() != null) {
                        if (Audio271799.this.audioService.getPlaylist().isSamePlaylist(Audio271799.this.playlist)) {
                            samePlaylist = true;
                        }
                    } else {
                        samePlaylist = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Audio271799.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio271799.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio271799_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio271799.this.playlist = loadedPlaylist;
                    Audio271799.this.playlist.repeatMode = repeatMode;
                    Audio271799.this.playlist.shuffleMode = shuffleMode;
                    Audio271799.this.syncServicePlaylist(Audio271799.this.playlist);
                    Audio271799.this.refreshPlaylistView();
                    Audio271799.this.updateShuffleIcon(Audio271799.this.getEffectiveShuffleMode());
                    Audio271799.this.updateRepeatIcon(Audio271799.this.getEffectiveRepeatMode());
                    if (samePlaylist) {
                        Audio271799.this.audioService.setPlaylist(Audio271799.this.playlist);
                        Audio271799.this.audioService.trackIndex = 0;
                    }
                }
                // The animation stops even when no playlist was delivered.
                Audio271799.this.stopRefreshAnimation();
            } else if (!"com.obviZo.Audio271799.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionText)) {
                if ("com.obviZo.Audio271799.PlaylistManager.broadcast.ERROR".equals(actionText)) {
                    final String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // The status extra must be a PlaylistStatus name; valueOf throws on
                        // anything else.
                        final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                        switch (playlistStatus) {
                            case ERROR_EXPANDING: {
                                Audio271799.this.stopRefreshAnimation();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String actionText = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(actionText)) {}
            else if ("com.obviZo.SetRingtoneService.ERROR".equals(actionText)) {}
        }
    }

    /**
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * screen's playlist; all other broadcasts are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            final String actionText = intent.getAction();
            if (!Audio271799.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(actionText)) {
                final String state = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // The state extra must be present and a valid PlaybackState name; valueOf throws
                // for null or unknown names.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the title, the pause button and a blinking time reset to
                    // "0:00". Playing redraws everything from the service.
                    case Preparing: {
                        if (Audio271799.this.audioService != null) {
                            Audio271799.this.setTrackTitle(Audio271799.this.audioService.getNowPlayingText());
                        }
                        Audio271799.this.updatePlayPauseButtons(true);
                        Audio271799.this.startTitleBlink();
                        if (Audio271799.this.progressBar != null) {
                            Audio271799.this.progressBar.setProgress(0);
                        }
                        Audio271799.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        Audio271799.this.refreshPlaybackUi();
                        Audio271799.this.updatePlayPauseButtons(true);
                        Audio271799.this.startTitleBlink();
                        break;
                    }
                    case Stopped: {
                        if (Audio271799.this.progressBar == null) {
                            Audio271799.this.progressBar = (SeekBar)Audio271799.this.findViewById(R.id.seekbar);
                        }
                        if (Audio271799.this.progressBar != null) {
                            Audio271799.this.progressBar.setProgress(0);
                        }
                        Audio271799.this.setCurrentTimeText("0:00");
                        Audio271799.this.updatePlayPauseButtons(false);
                        Audio271799.this.startTitleBlink();
                        // On stop, a real title is blanked, but the "no track" text is left in
                        // place.
                        if (Audio271799.this.statusText != null && !Audio271799.this.statusText.equals(Audio271799.this.getString(R.string.no_track))) {
                            Audio271799.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                    case Paused: {
                        Audio271799.this.updatePlayPauseButtons(false);
                        if (Audio271799.this.blinker != null) {
                            Audio271799.this.blinker.stop();
                            break;
                        }
                        break;
                    }
                }
                // Every state change redraws the rows so their play state indicators follow.
                final RecyclerView.Adapter adapter = Audio271799.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(actionText)) {
                if (Audio271799.this.progressBar != null) {
                    final int seekPosition = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    Audio271799.this.progressBar.setProgress(seekPosition);
                    Audio271799.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionText)) {
                String nowPlaying = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". Text arriving while the service is stopped and a
                // real title is already shown blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio271799.this.getString(R.string.no_track);
                } else if (Audio271799.this.audioService != null && Audio271799.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio271799.this.statusText != null && !Audio271799.this.statusText.equals(Audio271799.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio271799.this.setTrackTitle(nowPlaying);
            } else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(actionText)) {}
            else if ("com.obviZo.broadcast.ERROR".equals(actionText)) {
                final String errorMsg = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    Audio271799.this.setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the current playlist off the UI thread. Downloaded files are
     * checked for existence, pin flags are set or cleared, queued downloads restart when allowed,
     * stale playing marks become STOPPED, and the service's current track is marked as playing,
     * streaming or paused. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Assigned before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio271799 activity;

        protected void onCancelled() {
        }

        protected Boolean doInBackground(final Void... params) {
            boolean anyChanged = false;
            Playlist currentPlaylist = this.activity.playlist;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // Pins and downloads count as valid only while NetworkState.isCacheAllowed() is
                // true and the cached file exists; queued downloads restart only when
                // isDownloadAllowed() is true.
                final boolean isWifiNetwork = NetworkState.isCacheAllowed();
                final boolean isMobileNetwork = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = null;
                    if (samePlaylist) {
                        currentAudioItem = this.activity.audioService.getCurrentItem();
                    } else {
                        // For a different playlist an empty item stands in as current, so no track
                        // here matches it.
                        currentAudioItem = AudioItem.empty();
                    }
                    // The loop checks isCancelled on each track, so onStop's cancel stops the scan
                    // early.
                    for (int count = currentPlaylist.size(), i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean sameItem = item.isSame(currentAudioItem);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry keeps its pin only if the check passes;
                                    // otherwise the pin is removed.
                                    final boolean validPin = isWifiNetwork && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!validPin) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry becomes pinned if its file
                                    // checks out and is reset to NONE otherwise; both count as a
                                    // change.
                                    final boolean validDownload = isWifiNetwork && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (validDownload) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                if (isMobileNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        this.activity.audioCacheService.downloadIfAbsent(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark is kept only for the service's
                                    // current track of this same playlist; any other row becomes
                                    // STOPPED.
                                    boolean isCandidate = false;
                                    if (samePlaylist) {
                                        isCandidate = sameItem;
                                    }
                                    if (!isCandidate) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyChanged = true;
                                    }
                                }
                            }
                            // The current track is marked even when it has no downloaded cache
                            // entry: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && sameItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin and download checks run, since no
                    // playback state is known.
                    for (int count2 = currentPlaylist.size(), j = 0; j < count2 && !this.isCancelled(); ++j) {
                        final AudioItem item2 = currentPlaylist.getItem(j);
                        if (item2 != null) {
                            final String uri2 = item2.url;
                            if (this.activity.audioCacheService.isDownloaded(uri2)) {
                                final CacheItem cacheItem2 = this.activity.audioCacheService.getItem(uri2);
                                if (cacheItem2.pinned) {
                                    final boolean validPin2 = isWifiNetwork && this.activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists();
                                    if (!validPin2) {
                                        this.activity.audioCacheService.setFlag(uri2, false);
                                        anyChanged = true;
                                    }
                                } else if (cacheItem2.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean validDownload2 = isWifiNetwork && this.activity.audioCacheService != null && cacheItem2.fileName != null && cacheItem2.fileName.length() > 0 && new File(this.activity.audioCacheService.getFilePath(cacheItem2.fileName)).exists();
                                    if (validDownload2) {
                                        this.activity.audioCacheService.setFlag(uri2, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri2, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyChanged;
        }

        protected void onPostExecute(final Boolean anyChangedFound) {
            // The list redraws only for a finished, uncancelled run that changed something.
            if (!this.isCancelled() && anyChangedFound && this.activity.playlistView != null) {
                final RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
