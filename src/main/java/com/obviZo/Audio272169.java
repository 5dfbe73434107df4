/*
 * Shows an audio playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and manages downloads through a bound AudioCacheService. The playlist is built
 * straight from string-array resources, or, when Playlist.isExpandable says so, comes from
 * Audio272169_PlaylistManager, which works in the background and reports back by local broadcast.
 * The finished list is handed over through the manager's static current-playlist slot. Services
 * are bound and three receivers registered in onStart and released in onStop, so service updates
 * reach the UI only while the screen is started. Shuffle and repeat modes persist in shared
 * preferences and are pushed to both the local playlist and the service's copy, while context-menu
 * entries start track-info lookups, cache actions, sharing, and a permission chain that ends in
 * SetRingtoneService.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the player buttons and, through the two PlaylistAdapter
 * interfaces, receives row taps and builds each row's context menu; updateRecyclerView passes this
 * activity to the adapter for all three roles.
 */
public class Audio272169
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    // variables
    private static boolean initialized = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity together with the
     * "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker =
            new AndromoActivity.ParentHelper();
    /**
     * -1 marks "not resolved yet"; onCreate replaces it with the app accent color, which is later
     * passed to AppUtils.getAppName when building the fallback share text.
     */
    int themeColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and playlist index kept while the
     * write-settings and storage-permission steps run, so the result callbacks know what to set;
     * both return to -1 when the flow finishes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One Toast reused by showToast, so a new message replaces the text on screen instead of
     * queuing another toast.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting ARGB tint for the player controls; applyThemeColors overwrites both this and
     * inactiveColor from the swatch or toolbar theme.
     */
    private int accentColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested turns true as soon as bindService is called and serviceBound only once
     * onServiceConnected runs; onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that hasn't connected yet is still released.
     */
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value, so a failed bind leaves it false and the next onStart
     * tries again.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * These flags are set to true here and not changed in this class; they decide which
     * context-menu entries are added and which selections are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Next visibility the blinker applies to the current-time label; it flips on every tick.
     */
    private boolean timeVisible = false;
    /**
     * Constructed on the thread that creates the activity, so runnables posted to it from
     * showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1; it is consumed once, either in
     * updateRecyclerView or in onServiceConnected, whichever finds both a playlist and the service
     * first.
     */
    private int autoPlayIndex = -1;
    /**
     * When true and no index is given, the first track (index 0) is auto-played by the same two
     * paths.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started after the cache service connects; onStop cancels it so it doesn't
     * keep running against a stopped screen.
     */
    private Audio272169.CacheSyncTask cacheTask;
    private boolean retainingInstance;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Protected so that CacheSyncTask.onPostExecute can reach its adapter and refresh the rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown in the RecyclerView; it is replaced wholesale when the service already holds
     * the same playlist, or when the playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    private AdViewHolder cacheRef;
    /**
     * Set when the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner when it sees the flag, and the value survives
     * recreation through saved state.
     */
    private boolean progressRunning;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track arrays; expandable playlists are loaded, saved
     * and refreshed through the playlist manager instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * Null whenever the menu hasn't been created yet or the refresh item was removed;
     * showRefreshAction and hideRefreshAction both check it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Last text given to setTrackTitle, kept even when the title view isn't found, so it can be
     * saved and reapplied after recreation.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected; every use checks it for null, because it is unset
     * until the bind completes and is cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Null until cacheConnection connects; the context-menu cache actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    // toggles the current time label on each tick while playback is paused
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    // currentTimeView is looked up lazily by setCurrentTimeText, so a tick that
                    // comes before that lookup does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                        timeVisible = !timeVisible;
                    }
                }
            });
    // track info dialog state
    boolean showingTrackInfo;
    /**
     * Fields shown by the track-info dialog (id 2); onSaveInstanceState stores them and onCreate
     * restores them, so a reopened dialog shows the same content after rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; it is saved as a
     * parcelable so that, after recreation, onCreate knows a fetch was underway.
     */
    AudioItem pendingItem;
    /**
     * isNewHtml treats a URL equal to this value as not new; the value is written to and restored
     * from saved state under its own key, and volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String lastHtml;
    /**
     * Inflated in onCreateDialog for id 2 and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's text and scroll views.
     */
    private View trackInfoView;
    /**
     * The running metadata task, if any; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    // static methods //
    private static String getAnalyticsEventName() {
        // Gives "audio_event": the literal lowercases to "audio" and "_event" is appended to it.
        return "Audio".toLowerCase() + "_event";
    }

    // methods //

    private String getSoundTypeName(int type) {
        // Maps one of the three RingtoneManager type constants to its display label; any other
        // value throws IllegalArgumentException, so callers must pass only TYPE_RINGTONE,
        // TYPE_NOTIFICATION or TYPE_ALARM.
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Below API 23 there is no runtime check for changing system settings, so true is returned;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the player UI and decides where the playlist comes from. After wiring the controls
     * and restoring saved state, it either builds the playlist directly from resource arrays or
     * asks the playlist manager to load a saved copy. When the manager is already loading or
     * expanding, it builds nothing and waits for the manager's broadcast. Services and receivers
     * are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers every receiver with this manager.
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio272169_activity_title);
        // The control bar lives in a ViewStub that is inflated here; NO_ID leaves the inflated
        // root with the id from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields start out null in onCreate; updatePlayPauseButtons uses the same lazy
        // lookup, so whichever of the two runs first caches the view.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton)findViewById(
                R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(
                R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton)findViewById(
                R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout must contain this view, because the next line dereferences it without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row changes don't alter the RecyclerView's own size, so the list itself can skip a
        // relayout when its items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        // True when saved state held a pending track-info item, which means a fetch was still
        // running when the activity was torn down.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Each key read here is written under the same name in onSaveInstanceState; changing
            // one side without the other silently loses that value.
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);

            // retain state
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so the bar doesn't fall back to an empty label before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent currentIntent = getIntent();
        if (currentIntent != null) {
            // -1 means no auto-play was requested; a valid index is played once both a playlist
            // and the service are available.
            autoPlayIndex = currentIntent.getIntExtra(
                    "AutoPlayTrack", -1);
            currentIntent.getBooleanExtra(
                    "fromNotification", false);
        }
        // Only an explicit AutoPlayTrack index starts playback from this path; the first-track
        // fallback stays off.
        autoPlayPending = false;

        // Skipped while the manager is busy, because its broadcast will deliver that playlist and
        // a second load would race with it.
        if (!Audio272169_PlaylistManager
                .isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio272169_track_types,
                    R.array.Audio272169_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 ms is sent when the track-info dialog is showing or a fetch was
                // pending; otherwise it is 86,400,000 ms, which is 24 hours. The manager receives
                // the value as MAX_AGE_MILLISECS.
                long maxAgeMS =
                        showingTrackInfo ||
                                gettingTrackInfo ? 0L :
                                86400000L;
                loadPlaylist(maxAgeMS);
            } else {

                // Non-expandable playlists are built on the UI thread from four parallel resource
                // arrays: files, titles, descriptions and track types.
                Playlist.PlaylistBuilder playlistBuilder
                        = new Playlist.PlaylistBuilder(this);

                playlistBuilder.id =
                        "Audio272169/playlist_40";
                Playlist.PlaylistBuilder resourceBuilder =
                        playlistBuilder.addTracks(
                                this,

                                R.array.Audio272169_track_files,

                                R.array.Audio272169_track_titles,

                                R.array.Audio272169_track_descriptions,

                                R.array.Audio272169_track_types);
                // Shuffle and repeat come from saved preferences first, so the new list starts in
                // the modes the user last picked.
                resourceBuilder.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode =
                        getEffectiveShuffleMode();
                resourceBuilder.repeatMode =
                        getEffectiveRepeatMode();
                // The id stored on the built list is this class's fully qualified name;
                // expandPlaylist sets the same id, so playlists from both paths carry one id.
                resourceBuilder.id = getClass().getName();

                playlist = resourceBuilder.build();

                // The adapter is created here on first use, and this call also triggers auto-play
                // if the service is already connected.
                updateRecyclerView();
            }
        } else {
            // On a fresh start the expandability flags are computed here; after recreation the
            // values restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio272169_track_types,
                        R.array.Audio272169_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh spinner is requested; with no menu yet,
            // this only sets progressRunning.
            if (Audio272169_PlaylistManager.isExpanding(
                    this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout l = (LinearLayout)findViewById(
                R.id.contentAdLayout);
        AdManager.loadAd(this, l);

        WindowManager m = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        // When getDefaultDisplay gives null, the rotation stays -1.
        Display d = m.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means there is no toolbar swatch yet, so colors come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs opened with showDialog: id 2 is the track-info dialog and id
     * 3 the indeterminate progress dialog shown while a lookup runs. The framework caches each
     * dialog after it is created, so the content for each showing is filled in by onPrepareDialog.
     * Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent because the AlertDialog supplies the container; the
                // reference is kept for onPrepareDialog.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                d =
                        new AlertDialog.Builder(this)
                                .setTitle(
                                        R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                // Clearing the flag stops onSaveInstanceState from
                                                // recording the dialog as open, so it isn't refilled
                                                // after recreation.
                                                showingTrackInfo = false;
                                            }
                                        })
                                .setOnCancelListener(
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void
                                            onCancel(
                                                    DialogInterface arg0) {
                                                showingTrackInfo = false;
                                            }
                                        })
                                .create();
                break;
            }
            case 3: {
                ProgressDialog pd =
                        new ProgressDialog(this);
                d = pd;
                pd.setMessage(
                        getString(
                                R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void
                            onCancel(DialogInterface dialog) {
                                // Cancelling the task, dropping the pending item and removing the
                                // dialog together mean that the next showDialog(3) creates a fresh
                                // dialog and onPrepareDialog starts a new lookup.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
            }
            break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * Inflates the options menu, then either pins Share as an always-visible action or removes it,
     * and keeps the refresh item only for expandable playlists. If a spinner was requested before
     * the menu existed, it is started now. The base class receives the inflater and menu through
     * its own three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is cached so the spinner can be toggled later; when the item is removed
        // the field is cleared, so show and hide then do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cancels the metadata task and stops the blinker before the base teardown, and drops the
     * service reference so later callbacks see it as absent.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * Reloads the in-content ad when the base class signals that ad loading was deferred.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Handles options-menu actions. Each case sets result, and the item is also passed to the base
     * class whenever result is false, including the shuffle cases that have already acted.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The scroll position is saved first because the expanded list is later re-bound and
            // updateRecyclerView scrolls back to the saved index.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // The repeat items need a playlist; without one the item isn't consumed here. The null
            // message means menu changes show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            // Share text is chosen in order: the service's now-playing text plus the item URL when
            // the item allows it; else the local playlist's current item through
            // buildNowPlayingText; else "listening to" with the app name. Example: now-playing
            // "Song" on a shareable item at URL u gives the listening_to text for "Song", then a
            // space and u.
            case R.id.share: {
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is skipped, so a share never says the user is
                    // listening to "no track".
                    if (title != null && title.length() > 0
                            && !title.equals(
                            getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 =
                            audioService.getCurrentItem();
                    if (item1 != null && item1.shouldShareUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += item1.url;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            // Sends the stop action to the service's own class; with no service bound, the item is
            // still consumed but nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction()
                            , null
                            , this
                            , audioService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The position is saved on every pause, so returning, rotating or refreshing restores the same
     * scroll offset.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. For id 2 it copies the saved track-info
     * fields into the dialog, hiding each section whose text is null or empty. For id 3 it starts
     * the background lookup for pendingItem, which later calls showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Runs only while the dialog is meant to be open; trackInfoView is null if
                // onCreateDialog hasn't built dialog 2.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(
                            R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string rather
                        // than a blank line.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(text);
                    }
                    View artistHeadingView =
                            trackInfoView.findViewById(
                                    R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together, so a missing field leaves no empty heading behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView =
                            trackInfoView.findViewById(
                                    R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(
                                    R.id.album_line);
                    TextView albumView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView =
							trackInfoView.findViewById(
                                    R.id.year_heading);
                    View yearLineView =
							trackInfoView.findViewById(
                                    R.id.year_line);
                    TextView yearView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeadingView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(
                                    R.id.shoutcast_line);
                    TextView shoutcastView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    View descHeadingView =
                            trackInfoView.findViewById(
                                    R.id.description_heading);
                    View descLineView =
                            trackInfoView.findViewById(
                                    R.id.description_line);
                    TextView descView =
                            (TextView)trackInfoView.findViewById(
                                    R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.VISIBLE);
                        }
                        if (descView != null) {
                            descView.setText(
                                    trackInfoDescription);
                            descView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // description; scrolling before layout would clamp to the old content
                            // height and lose the saved offset.
                            final ScrollView scroll =
                                    (ScrollView)trackInfoView.findViewById(
                                            R.id.scrollview);
                            if (scroll != null) {
                                scroll.post
                                        (new Runnable() {
                                             @Override
                                             public void run() {

                                                 scroll.scrollTo(
                                                         0,
                                                         trackInfoScrollY);

                                             }
                                         }
                                        );
                            }
                        }
                    } else {
                        if (descHeadingView != null) {
                            descHeadingView.setVisibility(View.GONE);
                        }
                        if (descLineView != null) {
                            descLineView.setVisibility(View.GONE);
                        }
                        if (descView != null) {
                            descView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case 3: {
                // A null pendingItem means there is nothing to look up, for example after a
                // cancel; the else branch then posts Audio272169$19.
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get a metadata lookup only when their URL differs from
                    // lastHtml; for a repeated URL the dialog opens at once with
                    // TrackInfo2.empty().
                    if (item.streamType.isLive()) {
                        if (isNewHtml(item.url)
                                ) {
                            pendingItem = item;
                            Audio272169$16 callback =
                                    new Audio272169$16(
                                            this, item);
                            MetadataTask2 task =
                                    new MetadataTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item,
                                    TrackInfo2.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio272169$17 callback =
                                new Audio272169$17(
                                        this, item);
                        // Asset paths are prefixed with the playlist folder when it is set and
                        // non-empty. Example: folder "music" and url "a.mp3" give "music/a.mp3";
                        // with no folder the url is used as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task =
                                    new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null &&
                                        !"".equals(folder) ?
                                        folder + "/" + uri : uri;
                                // openFd throws IOException when the asset can't be opened as a
                                // descriptor; the catch then clears the task and pending item and
                                // posts Audio272169$18 with the item instead.
                                AssetFileDescriptor afd =
                                        getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post
                                            (new Audio272169$18(this,
                                                            item)
                                            );
                                }
                            }
                        } else {
                            // Non-asset, non-live items are read from their URL by MetadataTask on
                            // a background thread.
                            MetadataTask mdtask =
                                    new MetadataTask(callback);
                            trackInfoTask = mdtask;
                            mdtask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post
                                (new Audio272169$19(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is shown, so the menu reflects changes made through the indicator buttons. Repeat falls
     * back to the Off entry for any mode other than ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getEffectiveRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A" and album "B" give
     * "Song (A, B)". The uri is appended when the item has details. With no title, only the uri is
     * used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item is null or has neither a title nor a URL, so callers can
        // substitute their own fallback text.
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean haveArtist = trackArtist != null &&
                        trackArtist.length() > 0;
                boolean haveAlbum = trackAlbum != null &&
                        trackAlbum.length() > 0;
                boolean haveYear = trackYear != null &&
                        trackYear.length() > 0;
                // Example with only a year: "Song" and "1999" give "Song (1999)"; an album and a
                // year without an artist give "Song (B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += trackArtist;
                        if (haveAlbum) {
                            title += ", " + trackAlbum;
                        }
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else if (haveAlbum) {
                        title += trackAlbum;
                        if (haveYear) {
                            title += ", " + trackYear;
                        }
                    } else if (haveYear) {
                        title += trackYear;
                    }
                    title += ")";
                }

                msg = title;
                if (item.shouldShareUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    msg = item.url;
                }
            }
        }
        // Example: a title of "Song" with no details and no shareable URL yields the listening_to
        // string formatted with "Song".
        return msg.length() == 0 ? "" : getString(R.string.listening_to, msg);
    }

    /**
     * Receives the storage-permission answer for a request started by requestRingtonePermission,
     * whose request code is the sound type. When the first result is a grant, the saved playlist
     * index is set as that kind of sound; an empty result array counts as a refusal. The pending
     * code and index are cleared afterward whatever the outcome, and unknown codes go to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // request codes 1..3 stand for ringtone, notification and alarm
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Coming back from the background re-syncs an expandable playlist with the manager: a status
     * of EXPANDED triggers a fresh expansion, and SAVED reloads the saved file with a 24-hour max
     * age. Other statuses, and non-expandable playlists, leave the current list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus savedState =
                    Audio272169_PlaylistManager.readStatus(this);
            if (savedState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (savedState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys: the pending lookup item, the
     * dialog's fields and scroll offset, the spinner and menu flags, and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService and AudioCacheService, and registers the three
     * local receivers, each guarded so that a repeated onStart without onStop doesn't bind or
     * register twice. updatePlaybackUi then draws the controls from whatever state is known before
     * the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The service receives this intent, with its START action and player type, in its bind
            // call; BIND_AUTO_CREATE creates the service if it isn't running.
            Intent intent = new Intent(
                    "com.obviZo.audio.action.START"
                    , null
                    , this
                    , AudioService.class
            );
            // PLAYER_TYPE 0 is the stream player.
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Receives playback state, now-playing text, position, track-change and error
            // broadcasts from the audio service; LocalBroadcastManager delivers them only within
            // this process.
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (setRingtoneReceiver == null) {
            // Receives the results of SetRingtoneService after setAsSound starts it.
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                    "com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // Receives the results of playlist manager load, save and expand requests;
            // PlaylistManagerReceiver handles them.
            IntentFilter filter = new IntentFilter(
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Draws the controls from what is known so far; with no service yet this shows the idle
        // state until onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services and unregisters every receiver. The cached title and
     * seek-bar views are dropped, so the next start looks them up again and the progress updater
     * stops when it finds seekBar null. The spinner is collapsed and its pending flag cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio272169_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindService was called whenever bindRequested is set, even if the connection hasn't
        // arrived yet, so that bind has to be released too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * -1 means the swatch produced no toolbar color; the controls bar then keeps its background
     * and only the tint colors are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryThemeColor, int primaryTextThemeColor) {
        if (primaryThemeColor != -1) {
            toolbarColor = primaryThemeColor;

            LinearLayout playerLayout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * settings can now be written and a pending request survived, the flow moves on to the
     * storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 &&
                            pendingRequestIndex != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Routes taps on the player controls by view id. Play and pause go to the service as
     * started-service intents. Previous and next move the service when it plays this playlist;
     * otherwise they only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist, and TRACK_INDEX tells it where to start:
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    Intent playAction =
                            new Intent(audioService.getPlayAction()
                                    , null
                                    , this
                                    , audioService.getClass()
                            );
                    playAction.putExtra(
                            "com.obviZo.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0
                    );
                    playAction.putExtra(
                            "com.obviZo.extra.PLAYER_TYPE",
                            0
                    );
                    startService(playAction);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseAction =
                            new Intent(audioService.getPauseAction()
                                    , null
                                    , this
                                    , audioService.getClass()
                            );
                    startService(pauseAction);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopAction =
                            new Intent(audioService.getStopAction()
                                    , null
                                    , this
                                    , audioService.getClass()
                            );
                    startService(stopAction);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevAction =
                            new Intent(audioService.getPreviousAction()
                                    , null
                                    , this
                                    , audioService.getClass()
                            );
                    startService(prevAction);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextAction =
                            new Intent(audioService.getNextAction()
                                    , null
                                    , this
                                    , audioService.getClass()
                            );
                    startService(nextAction);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, which checks
                // saved preferences first.
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private void savePlaylist() {
        // The playlist is not put in the intent: it is placed in the manager's static
        // current-playlist slot before the service starts, and the intent carries only the target
        // file name.
        Intent intent =
                new Intent("com.obviZo.Audio272169.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio272169_PlaylistManager.class);
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILENAME",
                "Audio272169_playlist.json");
        Audio272169_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Handles a context-menu choice in which the group id picks the action and the item id is the
     * row's playlist index, as added by onCreateItemContextMenu. An item id of -1 and unknown
     * groups go to the base class. Every other group reports the selection as handled, even when
     * its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int viewId = item.getItemId();
        if (viewId != -1) {
            switch (groupId) {
                case 1: {
                    // Setting a sound needs two permissions in turn: if system settings aren't
                    // writable, the user is first sent to the write-settings screen; otherwise the
                    // storage-permission step runs. The group number doubles as the sound-type
                    // code 1, 2 or 3.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, viewId);
                        } else {
                            requestWriteSettingsPermission(1, viewId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, viewId);
                        } else {
                            requestWriteSettingsPermission(2, viewId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, viewId);
                        } else {
                            requestWriteSettingsPermission(3, viewId);
                        }
                    }
                    break;
                }
                case 4: {
                    // Shares the chosen row's text, falling back to "listening to" with the app
                    // name when the item has neither a title nor a URL.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem =
                                    playlist.getItem(viewId);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Downloads a remote, non-live track and plays it once it is cached. A
                // PendingIntent for the service's play action carries the track index, player
                // type, playlist id, manager prefix and title. It also carries a second
                // PendingIntent that reloads the saved playlist file. The cache service receives
                // it directly when bound, or through a DOWNLOAD intent with AUTOPLAY set when not.
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 =
                                playlist.getItem(viewId);
                        if (item1 != null && item1.isRemote() &&
                                !item1.streamType.isLive()) {
                            // Each PendingIntent takes its own request code. With flags 0,
                            // getService returns an existing PendingIntent for an equal intent and
                            // request code and keeps its old extras, so reusing a code could play
                            // a track index from an earlier request.
                            int requestCode = RequestCodes.next();
                            Playlist playlist1 = playlist;
                            String title = item1.title;
                            Intent playIntent =
                                    new Intent("com.obviZo.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra(
                                    "com.obviZo.extra.TRACK_INDEX",
                                    viewId
                            );
                            playIntent.putExtra(
                                    "com.obviZo.extra.PLAYER_TYPE",
                                    0
                            );
                            if (playlist1 != null) {
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
                                        playlist1.id);
                            }
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272169_PlaylistManager.getActionPrefix());
                            boolean validTitle = title != null && !title.isEmpty();
                            if (validTitle) {
                                playIntent.putExtra("com.obviZo.extra.TITLE",
                                        title);
                            }
                            Intent loadIntent = Audio272169_PlaylistManager.newLoadIntent(this,
                                    "Audio272169_playlist.json");
                            PendingIntent loadPendingIntent =
                                    PendingIntent
                                            .getService(this,
                                                    RequestCodes.next(),
                                                    loadIntent,
                                                    0);
                            playIntent.putExtra(
                                    "com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent playPendingIntent =
                                    PendingIntent
                                            .getService(this,
                                                    requestCode,
                                                    playIntent,
                                                    0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.url, false, true, playPendingIntent);
                                } else {
                                    Intent download =
                                            new Intent(
                                                    "com.obviZo.AudioCache.action.DOWNLOAD"
                                                    , null
                                                    , getApplicationContext()
                                                    , AudioCacheService.class
                                            );
                                    download.putExtra("com.obviZo.extra.FROM_URI", item1.url);
                                    download.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    download.putExtra("com.obviZo.extra.AUTOPLAY_INTENT"
                                            , playPendingIntent
                                    );
                                    startService(download);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                }
                // Downloads a remote, non-live track without playing it: the bound cache service
                // is asked directly, and otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 =
                                playlist.getItem(viewId);
                        if (item1 != null && item1.isRemote() &&
                                !item1.streamType.isLive()) {
                            if (audioCacheService == null) {
                                Intent download =
                                        new Intent(
                                                "com.obviZo.AudioCache.action.DOWNLOAD"
                                                , null
                                                , getApplicationContext()
                                                , AudioCacheService.class
                                        );
                                download.putExtra("com.obviZo.extra.FROM_URI"
                                        , item1.url
                                );
                                download.putExtra("com.obviZo.extra.AUTOPLAY"
                                        , false
                                );
                                startService(download);
                            } else {
                                audioCacheService.downloadIfAbsent(item1.url);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the selection is ignored.
                case 13: {
                    if (playlist != null &&
                            audioCacheService != null) {
                        AudioItem item1 =
                                playlist.getItem(viewId);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                case 14:
                // Both groups play the row's track the same way a row tap does.
                case 15: {
                    playTrack(viewId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current track in this same
                // playlist; for other rows they do nothing.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(viewId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseAction =
                                new Intent(audioService.getPauseAction()
                                        , null
                                        , this
                                        , audioService.getClass()
                                );
                        startService(pauseAction);
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(viewId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopAction =
                                new Intent(audioService.getStopAction()
                                        , null
                                        , this
                                        , audioService.getClass()
                                );
                        startService(stopAction);
                    }
                    break;
                }
                // Restarting from the beginning works two ways. For the playing row, the service
                // seeks to 0 and the cache's stored progress for the URL is set to 0. For other
                // rows, only the stored progress is reset. The list redraws when either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(viewId)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(viewId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(viewId), 0);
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
                }
                // Deletes the cached copy of the track, directly through the bound cache service
                // or through a DELETE intent when it is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 =
                                playlist.getItem(viewId);
                        if (item1 != null) {
                            if (audioCacheService == null) {
                                Intent delete =
                                        new Intent("com.obviZo.AudioCache.action.DELETE"
                                                , null
                                                , getApplicationContext()
                                                , AudioCacheService.class
                                        );
                                delete.putExtra("com.obviZo.extra.FROM_URI", item1.url);
                                startService(delete);
                            } else {
                                audioCacheService.deleteCached(item1.url);
                            }
                        }
                    }
                    break;
                }
                // showDialog(3) shows the progress dialog and onPrepareDialog starts the lookup
                // for pendingItem, so the item must be set first.
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 =
                                playlist.getItem(viewId);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Fills a row's context menu, using the row position as every entry's item id so
     * onContextItemSelected can find the track again. The header and track-info entry need the
     * item, and PlaylistAdapter.addTrackItems adds the per-track entries. The sound and share
     * entries depend on the enable flags, and the ringtone entry also needs telephony support.
     * Invalid positions leave the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(
            ContextMenu menu, int contextView) {
        if (playlist != null) {
            if (playlist.isValidIndex(
                    contextView)) {
                AudioItem item =
                        playlist.getItem(contextView);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6,
                            contextView,
                            0,
                            R.string.audio_context_menu_track_info);
                    PlaylistAdapter.addTrackItems(menu, item, contextView);

                } else {
                    menu.setHeaderTitle(
                            R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1,
                            contextView,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2,
                            contextView,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3,
                            contextView,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4,
                            contextView,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as the one shown,
     * as decided by Playlist.isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(
                        audioService.getPlaylist());
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Starts the write-settings step of setting a sound: it stores the type and index, then asks
     * for confirmation. OK opens the system screen for this package with request code 50, whose
     * result onActivityResult handles. Cancel, back or an outside touch clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int item) {
        pendingRequestCode = type;
        pendingRequestIndex = item;
        showConfirmDialog(
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        Intent editSettings =
                                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        editSettings.setData(Uri.parse("package:com.obviZo"));
                                        startActivityForResult(editSettings, 50);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
    }

    /**
     * Sets a track as the given sound type if external-storage write permission is already
     * granted, clearing the pending request afterward. Otherwise it asks for the permission, first
     * explaining through a confirm dialog when Android says a rationale should be shown. The type
     * is the request code, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestRingtonePermission(int type, int item) {
        pendingRequestCode = type;
        pendingRequestIndex = item;
        boolean writePermission =
                android.support.v4.content.ContextCompat
                        .checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        if (writePermission) {
            // request codes 1..3 map to ringtone, notification and alarm
            switch (type) {
                case 1: {
                    setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAsSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        } else {
            boolean rationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode holds the type stored at the top of
                                        // this method, unless a later request replaced it before
                                        // the user answered.
                                        ActivityCompat.requestPermissions(
                                                Audio272169.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and that a ringtone isn't requested on a device without
     * telephony; each failure shows a toast. On success, SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.streamType.isLive()) {
                        Toast.makeText(this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() &&
                            RingtoneManager.TYPE_RINGTONE == type) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage
                                    , getSoundTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Null or empty messages are dropped; the shared toast is created once with empty text and
     * then updated in place.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * On connect, takes the AudioService from the binder, redraws the controls and reconciles the
     * two playlists. If the service already holds a non-empty list that is the same playlist, that
     * list replaces the local one so its current index and order are shown. If it holds none or an
     * empty one, it receives the local list. Any requested auto-play then runs, and the indicators
     * are updated.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName name, IBinder service) {
                    // Works only with a binder of type ServiceBinder; any other binder fails the
                    // cast.
                    audioService = (AudioService)((ServiceBinder)service)
                            .service.get();
                    serviceBound = true;
                    updatePlaybackUi();

                    // Restores the blinking time label when returning to a paused track of this
                    // playlist.
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }

                    if (playlist != null && audioService != null) {
                        Playlist serviceList =
                                audioService.getPlaylist();
                        if (serviceList != null &&
                                serviceList.size() != 0) {
                            // A non-empty service list for a different playlist is left alone, so
                            // whatever the service is playing keeps playing.
                            if (playlist.isSamePlaylist(serviceList)) {

                                playlist = serviceList;
                                audioService.trackIndex = 0;
                                audioService.setAutoPlay(false);

                                PlaylistAdapter playlistAdapter =
                                        (PlaylistAdapter)recyclerView.getAdapter();
                                if (playlistAdapter != null) {
                                    playlistAdapter.setPlaylist(serviceList);
                                }
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                        }
                        // The index is cleared after use, so a reconnect doesn't replay it.
                        if (autoPlayIndex >= 0) {
                            playTrack(autoPlayIndex);
                            autoPlayIndex = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                    updateShuffleIndicator(
                            getEffectiveShuffleMode());
                    updateRepeatIndicator(
                            getEffectiveRepeatMode());
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    serviceBound = false;
                }
            };

    /**
     * On connect, selects the audio_cache.dat file, calls mergeAndDelete with this screen's own
     * cache file name, and starts CacheSyncTask to reconcile the rows' cache states.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(
                        ComponentName name, IBinder service) {
                    audioCacheService =
                            (AudioCacheService)
                                    ((ServiceBinder)service).service.get();
                    cacheBound = true;
                    audioCacheService.setCurrentFile(
                            "audio_cache.dat");

                    audioCacheService.mergeAndDelete(
                            "Audio272169_cache.dat"
                    );
                    cacheTask = new CacheSyncTask();
                    // The task reads the activity through this field in doInBackground, so it must
                    // be set before execute.
                    cacheTask.activity = Audio272169.this;
                    cacheTask.execute();

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheRef = null;
                }
            };

    /**
     * Shows exactly one of play and pause; pause appears only when active is true and the service
     * is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean shouldPauseBeVisible =
                active && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(
                    R.id.play);
        }
        if (playButton != null) {
            if (shouldPauseBeVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(
                    R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPauseBeVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Ticks once a second while playing: it sets the seek bar and time label, then reposts itself
     * on the seek bar. The chain ends when playback stops, the service is gone or seekBar becomes
     * null. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int seekPosition =
                                    audioService.getCurrentPosition();
                            if (seekPosition != -1) {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText(TimeFormatter.format(seekPosition));
                            } else {
                                seekBar.setProgress(seekPosition);
                                setCurrentTimeText("0:00");
                            }
                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000L);
                            }
                        }
                    }
                }
            };

    /**
     * Moves the local cursor to position. Then, when the adapter has an item there and the service
     * is bound, it hands the playlist to the service and starts the play action for that index. If
     * the service isn't bound yet, it binds with the same intent and returns, leaving
     * onServiceConnected to redraw the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent playAction =
                    new Intent(audioService.getPlayAction()
                            , null
                            , this
                            , audioService.getClass()
                    );
            playAction.putExtra("com.obviZo.extra.TRACK_INDEX",
                    position
            );
            startService(playAction);

            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(playAction,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Creates the adapter on the first call and otherwise swaps its playlist, then restores the
     * saved scroll position. If both the playlist and the service are ready, a requested auto-play
     * runs and its request is consumed.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio272169));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads "stopped, or paused on a different
                // playlist". Example: being paused on this same playlist means no auto-play, so
                // the paused track isn't restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * True only for MEDIA_MOUNTED, the state in which external storage can be both read and
     * written.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Computes the accent and inactive tints and applies them to the player controls. A swatch
     * color is used as the accent directly. With -1 the accent is taken from the toolbar theme's
     * primary text color, and if that theme attribute isn't set the previous accent stays. Shuffle
     * and repeat start in the inactive tint until their indicators are updated.
     */
    private void applyThemeColors(int swatchThemeColor) {
        if (swatchThemeColor == -1) {
            int toolbarThemeId =
                    ThemeUtils.getResourceId(this,
                            R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = swatchThemeColor;
        }
        inactiveColor = accentColor;
        int toolbarThemeId =
                ThemeUtils.getResourceId(this,
                        R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
                (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent =
                (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev =
                (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next =
                (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle =
                (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat =
                (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal =
                (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four resource arrays, passing
        // the playlist file name and SAVE_AFTER_EXPANDING set to true. The builder here has no
        // tracks: it only carries the id and the current modes to the manager through the static
        // current-playlist slot. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status arrives.
        Intent intent =
                new Intent(
                        "com.obviZo.Audio272169.PlaylistManager.action.EXPAND"
                        , null
                        , getApplicationContext()
                        , Audio272169_PlaylistManager.class
                );
        Playlist.PlaylistBuilder playlistBuilder =
                new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio272169/playlist_40";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getEffectiveShuffleMode();
        playlistBuilder.repeatMode = getEffectiveRepeatMode();
        playlistBuilder.id = getClass().getName();
        Audio272169_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILES_RES_ID"
                , R.array.Audio272169_track_files
        );
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.TITLES_RES_ID"
                , R.array.Audio272169_track_titles
        );
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                , R.array.Audio272169_track_descriptions
        );
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                , R.array.Audio272169_track_types
        );
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.FILENAME"
                , "Audio272169_playlist.json"
        );
        intent.putExtra(
                "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                , true
        );
        startService(intent);

        showRefreshAction();
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the label visible, since the blinker may have left it hidden mid-cycle.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is recorded even when the view can't be found, so it is saved and reapplied after
     * recreation.
     */
    private void setTrackTitle(String labelText) {
        statusText = labelText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(labelText);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Redraws the player bar from the service. When the service plays this playlist, the bar is
     * enabled, max and position come from the service once it is prepared, and the seek listener
     * is attached. Otherwise everything resets to "0:00", the no_track title and a visible play
     * button, and the rows redraw. The seek bar is looked up again on each call because onStop
     * drops the cached one.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or it still shows the
                    // placeholder, so a title set by a broadcast isn't overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTime;
                    int seekPosition =
                            audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int total = audioService.getDuration();
                    String totalTime = (total != -1) ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // setProgress calls from the updater or from broadcasts also reach
                                // this listener, with fromUser false; acting only on user moves
                                // keeps those updates from seeking the service.
                                if (fromUser && audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String currentTime =
                                            TimeFormatter.format(progress);
                                    setCurrentTimeText(currentTime);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view and clears the pending flag; with no menu item yet,
     * it sets the flag for onCreateOptionsMenu instead.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .expandActionView(refreshMenuItem);

            progressRunning = false;
        } else {
            // menu not created yet; start once the action exists
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the pending flag, so a later menu
     * creation won't restart the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat
                    .collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Example: with lastHtml null, any non-null URL counts as new; a null URL never does.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Called with a lookup result. It clears the task and pending item at once and posts the UI
     * work to the handler, so that work runs on the UI thread. The posted code closes the progress
     * dialog, builds the dialog fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo2 info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post
                    (new Runnable() {
                         @Override
                         public void run() {
                             removeDialog(3);
                             String trackInfoBitrate = "";
                             // With real info, the title gets the current song as its own
                             // paragraph, and the status text lists online state, listeners, peak,
                             // maximum and bitrate, one per line. Example: item "Radio" and song
                             // "Tune" give "Radio", a blank line, then "Tune". With null or empty
                             // info, only the item title is shown.
                             if (info != null && info != TrackInfo2.empty()) {
                                 String newline =
                                         System.getProperty("line.separator");

                                 String description =
                                         info.getSongTitle();
                                 trackInfoTitle =
                                         (description.length() > 0) ?
                                                 item.title + newline + newline + description :
                                                 item.title;
                                 // A streamStatus of 0 reads as offline; any other value reads as
                                 // online.
                                 int resId = info.streamStatus != 0 ? R.string
                                         .metadata_status_online : R.string.metadata_status_offline;
                                 trackInfoBitrate =
                                         getString(resId) + newline +
                                                 getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                                 getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                                 getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                                 getString(R.string.metadata_bitrate, info.bitrate);
                             } else {
                                 trackInfoTitle = item.title;
                             }
                             trackInfoShoutcast = trackInfoBitrate;
                             // Artist, album and year are emptied so onPrepareDialog hides those
                             // sections; only the title, status and description show in this
                             // dialog.
                             trackInfoArtist = "";
                             trackInfoAlbum = "";
                             trackInfoYear = "";
                             trackInfoDescription = item.description;
                             trackInfoScrollY = 0;
                             showingTrackInfo = true;
                             showDialog(2);
                             isNewHtml(item.url);
                         }
                     }
                    );
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE, the activity's own preferences; with nothing saved, the list scrolls
     * to the top.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(0);
        if (p != null) {
            int index = p.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, as with
     * an empty list. It also stores the playlist's playback state and current index. commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences p = getPreferences(0);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The same listener serves OK and Cancel, so it must switch on the button code it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog alertDialog =

                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();

        alertDialog.show();
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE marks a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
        return manager == null ||
                manager.getPhoneType() !=
                        TelephonyManager.PHONE_TYPE_NONE;
    }

    private void loadPlaylist(long maxAgeMS) {
        // Asks the playlist manager to load the saved playlist file, allowing a saved copy up to
        // maxAgeMS old; PlaylistManagerReceiver handles the result.
        Intent intent =
                new Intent(
                        "com.obviZo.Audio272169.PlaylistManager.action.LOAD"
                        , null
                        , this
                        , Audio272169_PlaylistManager.class
                );
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME"
                , "Audio272169_playlist.json"
        );
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS"
                , maxAgeMS
        );
        startService(intent);
    }

    /**
     * Shuffle and repeat are stored under this fixed preferences name, separate from the
     * activity-private preferences used for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences appPreferences =
                getSharedPreferences(
                        "com.obviZo.AudioActivity"
                        , MODE_PRIVATE);
        return appPreferences;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        // Null only when no preferences object is available; otherwise it is the stored name or
        // OFF. valueOf throws IllegalArgumentException if the stored text isn't a RepeatMode name.
        return prefs != null ?
                Playlist.RepeatMode
                        .valueOf(prefs.getString(
                                "REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        // Works like the repeat lookup, defaulting to SEQUENTIAL under the PLAYLIST_MODE key.
        return prefs != null ?
                Playlist.ShuffleMode
                        .valueOf(prefs.getString(
                                "PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        // Priority order: the saved preference, then the local playlist, then the service, then
        // OFF.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Priority order: the saved preference, then the local playlist, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton)findViewById(
                R.id.indicator_shuffle);
        if (shuffle != null) {
            // SEQUENTIAL and unknown modes show the shuffle icon in the inactive tint; SHUFFLE
            // keeps the current icon and uses the accent tint.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (repeat != null) {
            // OFF and unknown modes use the repeat icon in the inactive tint. ONE_TRACK switches
            // to the repeat-one icon and ALL_TRACKS to the plain repeat icon, and both end in the
            // accent tint.
            switch (repeatMode) {
                case OFF: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getColor(
                            this,
                            R.attr.colorPrimary);
                    repeat.setColorFilter(color);

                    repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's copy, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message as a toast if one is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList =
                audioService != null ?
                        audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            // The service's list is shuffled only when hasSameOrder reports an order different
            // from the local list, or when there is no local playlist; a list whose order already
            // matches the local one isn't shuffled again.
            if (shuffleMode ==
                    Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ?
                            !serviceList.hasSameOrder(playlist) :
                            true
                    )) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, updates the indicator, stores
     * the mode under REPEAT_MODE and shows the message as a toast if one is given. Menu choices
     * pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // carries the service's current track and state over to a freshly loaded playlist
    private void applyServicePlaylistState(Playlist newPlaylist) {
        // Callers assign playlist to the new list first, so serviceList != playlist asks whether
        // the service still holds another object. If that object isn't the same playlist, the
        // method returns without giving the service the new list. Otherwise the service's current
        // item is located in the new list: at its old index if that still holds the item, else by
        // a search on the item, then on its URL. Example: playing index 3, now at 5, gives 5.
        // Finally the playback state is copied and the service gets the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getLock();
                if (serviceList != playlist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    if (newIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(newIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item =
                                audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState =
                        audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Reconciles every playlist row with the cache service off the UI thread and returns whether
     * any entry changed, so onPostExecute redraws the list only when needed. It uses raw AsyncTask
     * types, so the result travels as an Object holding a Boolean.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio272169 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null &&
                    activity.audioCacheService != null) {
                // fileExists below also requires this flag, so when isCacheAllowed is false,
                // pinned entries are unpinned and downloaded ones are reset to NONE.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean downloadAllowed =
                        NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist =
                            currentPlaylist.isSamePlaylist(
                                    activity.audioService.getPlaylist());
                    // When the service plays another playlist, the comparison item is
                    // AudioItem.empty(), so streamingItem reflects a match against that
                    // placeholder.
                    AudioItem currentStreamingItem =
                            samePlaylist ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each row, so the cancel in onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item1 = currentPlaylist.getItem(i);
                        if (item1 != null) {
                            String key = item1.url;
                            boolean streamingItem =
                                    item1.isSame(currentStreamingItem);
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                // Pinned entries whose file can't be confirmed are unpinned;
                                // unpinned DOWNLOADED entries are pinned when the file exists and
                                // reset to NONE when it doesn't.
                                if (item.pinned) {
                                    boolean fileExists =
                                            wifi &&
                                                    activity.audioCacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setFlag(key, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            wifi &&
                                                    activity.audioCacheService != null &&
                                                    item.fileName != null && item.fileName.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued remote, non-live items are downloaded when downloads are
                                // allowed; PLAYING or STREAMING marks left on rows the service
                                // isn't on are turned to STOPPED.
                                if (downloadAllowed &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item1.isRemote() &&
                                            !item1.streamType.isLive()) {
                                        activity.audioCacheService.downloadIfAbsent(item1.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!samePlaylist || !streamingItem)) {
                                    activity.audioCacheService.setStatus(key,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state the row's status is left as it
                            // is.
                            if (samePlaylist && streamingItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    state = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(key, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and downloaded-file checks run, and
                    // playback marks are left unchanged.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item1 = currentPlaylist.getItem(i);
                        if (item1 != null) {
                            String key = item1.url;
                            if (activity.audioCacheService.isDownloaded(key)) {
                                CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.pinned) {
                                    boolean fileExists =
                                            wifi &&
                                                    activity.audioCacheService != null &&
                                                    item.fileName != null &&
                                                    item.fileName.length() > 0 &&
                                                    (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(key, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = wifi &&
                                            activity.audioCacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(item.fileName))).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setFlag(key, true);
                                    } else {
                                        activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService audioCacheService =
                        activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Skips the redraw when the task was cancelled or nothing changed.
            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the shown one
     * with the saved shuffle and repeat modes, is synced with the service, is rebuilt into the
     * adapter and gets its indicators redrawn; a loaded list is also saved again and the controls
     * redrawn. A not-loaded result starts an expansion from resources. An expansion result, or an
     * ERROR with status ERROR_EXPANDING, stops the spinner, and PLAYLIST_SAVED needs no action.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // list shown before this broadcast; a service with no list counts as the same.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getEffectiveShuffleMode();
                Playlist autoPlaylist =
                        Audio272169_PlaylistManager.getCurrentPlaylist();
                if (autoPlaylist != null) {
                    playlist = autoPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(
                            getEffectiveShuffleMode());
                    updateRepeatIndicator(
                            getEffectiveRepeatMode());
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                expandPlaylist();
            } else if ("com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist()
                                        .isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode =
                        getEffectiveShuffleMode();
                Playlist autoPlaylist =
                        Audio272169_PlaylistManager.getCurrentPlaylist();
                if (autoPlaylist != null) {
                    playlist = autoPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyServicePlaylistState(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(
                            getEffectiveShuffleMode());
                    updateRepeatIndicator(
                            getEffectiveRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                hideRefreshAction();

            } else if (!"com.obviZo.Audio272169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action) &&
                    "com.obviZo.Audio272169.PlaylistManager.broadcast.ERROR".equals(
                            action)) {
                // PlaylistStatus.valueOf throws if the STATUS extra holds an unknown name; a
                // missing extra is skipped.
                String state =
                        intent.getStringExtra(
                                "com.obviZo.PlaylistManager.extra.STATUS");
                if (state != null) {
                    PlaylistStatus playlistState =
                            PlaylistStatus.valueOf(state);
                    switch (playlistState) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the player bar from audio service broadcasts, dropping every broadcast unless the
     * service is playing this same playlist. State changes also redraw all rows so the per-row
     * playback marks follow, and TRACK_CHANGED needs no action here.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playlistActive = isPlayingCurrentPlaylist();
            if (!playlistActive) {
                return;
            }
            if ("com.obviZo.broadcast.STATE_CHANGED".equals(
                    action)) {
                String state =
                        intent.getStringExtra(
                                "com.obviZo.extra.STATE");
                intent.getIntExtra(
                        "com.obviZo.extra.PLAYER_TYPE",
                        0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button right away and zeroes the
                    // position before any POSITION_CHANGED arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // A stopped track clears a real title to blank but leaves the no_track
                        // placeholder as it is.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Paused shows the play button and starts blinking the time label until the
                    // next state change.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(
                    action)) {
                // seekBar is whatever updatePlaybackUi last found; positions are dropped while it
                // is null.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra(
                                    "com.obviZo.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(seekPosition);
                    String currentTime =
                            TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String title =
                        intent.getStringExtra(
                                "com.obviZo.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. Example: non-empty text that arrives while the
                // service is Stopped and a real title is showing blanks the title instead,
                // matching the Stopped handling.
                if (title == null ||
                        title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        AudioService.PlaybackState.Stopped == audioService.getState() &&
                        statusText != null
                        && !statusText.equals(
                        getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.obviZo.broadcast.TRACK_CHANGED".equals(
                    action) &&
                    "com.obviZo.broadcast.ERROR".equals(
                            action)) {
                String message =
                        intent.getStringExtra(
                                "com.obviZo.extra.ERROR_MESSAGE");
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; it is registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(
                    action)) {
            } else if ("com.obviZo.SetRingtoneService.ERROR".equals(
                    action)) {
            }
        }
    }
}
