/*
 * Runs an audio playlist screen. It builds a Playlist from string-array resources, shows it in a
 * RecyclerView, and forwards play, pause, seek and mode changes to a bound AudioService through
 * start-service intents. onStart binds the playback service and an AudioCacheService and registers
 * three local receivers; onStop undoes each of these, so callbacks that use audioService or
 * audioCacheService check for null first. Expandable playlists are loaded, expanded and saved by
 * Audio272109_PlaylistManager, which replies with broadcasts that replace the playlist field and
 * sync it into the service. Shuffle and repeat modes persist in shared preferences and are read
 * back through getShuffleMode and getRepeatMode.
 */
package com.obviZo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

import com.obviZo.Playlist.RepeatMode;
import com.obviZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272109 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {
    /**
     * Lower-cases the literal, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Playlist shown in the list. PlaylistManagerReceiver replaces it wholesale.
     * onServiceConnected swaps it for the service's own instance when both pass isSamePlaylist, so
     * screen and service then share one current index and one order.
     */
    private Playlist playlist;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAccentColor. It is also passed to
     * AppUtils.getAppName when share text falls back to the app name.
     */
    int themeIndex = -1;

    /**
     * Sound request held across the asynchronous permission flow. pendingType is
     * GROUP_ID_RINGTONE, GROUP_ID_NOTIFICATION or GROUP_ID_ALARM, and pendingIndex is a playlist
     * position. Both return to -1 once the request runs, is declined or is cancelled.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioServiceConnection when the bind completes and cleared in onDestroy. Code that
     * uses it tests for null first, because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * Reused by showToast, so quick taps on the mode buttons update one Toast instead of queuing
     * several.
     */
    private Toast toast = null;

    private AdViewHolder adView;

    /**
     * Obtained first in onCreate. onStart registers, and onStop unregisters, all three receivers
     * through this local manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Filled by cacheServiceConnection. When it is null, context-menu cache actions fall back to
     * start-service intents aimed at AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Started when the cache service connects. It is kept here so that onStop can cancel it.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten by applyThemeColors. It tints the transport buttons, the title and time text,
     * and the shuffle and repeat icons in their active state.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons in their inactive state. applyThemeColors derives it
     * from accentColor.
     */
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBinding is true from bindService until the connection arrives, and serviceBound is
     * true afterwards. onStart binds only when both are false. onStop unbinds when either is true,
     * so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the return value of bindService for the cache service. When false, the next onStart
     * tries the bind again.
     */
    private boolean cacheBound;

    /**
     * Each flag controls two things: whether its context-menu entry is added, and whether
     * onContextItemSelected acts on that entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When true, the share item is shown on the toolbar with its icon. When false, it is removed
     * from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * Flipped on every tick of blinkTask, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Posts dialog and toast work from metadata callbacks onto the thread that created the
     * activity, which is the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Taken from the default display in onCreate.
     */
    private int displayRotation = DISPLAY_ROTATION_UNKNOWN;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1. refreshList or onServiceConnected
     * consumes it and resets it to -1, whichever gets there first.
     */
    private int autoPlayTrack = -1;

    /**
     * Asks the next refreshList or service connection to start track 0 when nothing else is
     * playing. It is cleared once that request has been handled.
     */
    private boolean refreshPending;
    private boolean retainedInstance;
    /**
     * True when Playlist.isExpandable says the track resources must be expanded by the playlist
     * manager. It decides whether onCreate, onRestart and onStop go through
     * Audio272109_PlaylistManager or build and keep the list locally. It is saved across
     * recreation.
     */
    private boolean playlistExpandable;

    /**
     * Delegates to the shared static helper, passing the "material" style name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation is requested before refreshMenuItem exists. onCreateOptionsMenu
     * starts the animation once it finds the item, and it is saved so a recreated activity can do
     * the same.
     */
    private boolean progressRunning;
    /**
     * Last text given to setTrackTitle. It is saved and restored so the title survives recreation,
     * and it is compared with the no_track string to decide when to replace the title.
     */
    private String statusText;
    /**
     * Null until the menu is built, and also null when the refresh item was removed.
     * startRefreshAnimation and stopRefreshAnimation both check it.
     */
    private MenuItem refreshMenuItem;
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * When the activity returns from being stopped, an expandable playlist is brought back in line
     * with the manager's recorded status. EXPANDED starts a new expansion. SAVED asks the manager
     * to load the saved file with a maximum age of 86400000 ms, which is 24 hours. Any other
     * status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            final PlaylistStatus status = Audio272109_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if(status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the screen in stages: it wires the controls, restores the track-info dialog state,
     * picks the playlist source, and then loads the ad and applies theme colors. The broadcast
     * manager is obtained first because onStart, which runs right after, registers receivers with
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272109_activity_title);

        // Inflates the controls bar into the stub. setInflatedId(NO_ID) leaves the inflated root
        // with its own id from the layout.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            if(inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons switches their
        // visibility. The null checks let a layout leave out either button.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; there is no null check here, and later code uses
        // recyclerView directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean trackInfoLoading = false;

        // Restores the track-info dialog fields. A restored pendingItem means a metadata lookup
        // was under way, so trackInfoLoading is set and the playlist load below uses maximum age
        // 0. A restored statusText is shown again straight away.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                trackInfoLoading = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayTrack keeps -1 when the extra is missing, so nothing is played automatically.
        final Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // Skipped when the manager is already loading or expanding, because the result will then
        // arrive through PlaylistManagerReceiver. Expandable resources are sent to
        // loadPlaylistIfStale. A non-expandable list is built here from the four string arrays and
        // shown immediately.
        if(!Audio272109_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272109_track_types,
                                                       R.array.Audio272109_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Maximum age 0 is used while a track-info dialog was open or loading. Otherwise
                // the age is 86400000 ms (24 hours).
                loadPlaylistIfStale(showingTrackInfo || trackInfoLoading ?
                                    0 : 86400000L);
            }
            else {
                // Uses the same id, source and owner as expandPlaylist, so isSamePlaylist can
                // match this list with the service's copy. The modes come from saved preferences.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272109/playlist_18";
                final Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio272109_track_files,
                        R.array.Audio272109_track_titles,
                        R.array.Audio272109_track_descriptions,
                        R.array.Audio272109_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // A fresh start works out expandability again. After recreation, the
            // PlaylistIsExpandable value restored above is kept.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio272109_track_types,
                        R.array.Audio272109_track_files);

                needRefreshAction = playlistExpandable;
            }
            // The menu does not exist yet at this point, so this only sets progressRunning.
            // onCreateOptionsMenu starts the animation later.
            if(Audio272109_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // TOOLBAR_TEXT_COLOR_APPLY_DEFAULT tells applyThemeColors to take its colors from the
        // toolbar theme.
        applyThemeColors(TOOLBAR_TEXT_COLOR_APPLY_DEFAULT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272109_activity_title);
    }

    /**
     * Inflates the menu and then trims it. The share item is either pinned with its icon or
     * removed, and the refresh item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareAsAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested earlier through progressRunning is started now that the menu item
        // exists. Without the refresh action, refreshMenuItem is nulled so the animation helpers
        // skip it.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entry that matches the current modes.
     * Every shuffle mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if(shuffleSubMenu != null) {
                final MenuItem shuffleItem = shuffleSubMenu.findItem(
                        (getShuffleMode() == ShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off :
                         R.id.shuffle_mode_on));
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if(repeatSubMenu != null) {
                // Starts at the "off" id, so a mode outside the three cases checks "off".
                int resId = R.id.repeat_mode_off;

                switch(getRepeatMode()) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem repeatItem = repeatSubMenu.findItem(resId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only handled items stop here; everything else goes on to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch(item.getItemId()) {
            // The repeat entries count as handled only when a playlist exists. Without one,
            // setRepeatMode is not called and the item goes to super.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle entries set the mode but leave handled false, so super also receives the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            // The scroll position is saved first so that restoreListPosition can return to it once
            // the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The share text is chosen in order. First comes the service's now-playing title
            // (ignored when it is the no_track text), with the current item's URL appended when
            // shouldShareUrl allows it. Next comes describeTrack of the playlist's current item.
            // The last fallback is "listening to" plus the app name. Example: title "Song A" and a
            // shareable URL u give listening_to("Song A") + " " + u.
            case R.id.share:
                String text = "";
                if((audioService != null) && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 &&
                       !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && currentItem.shouldShareUrl()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                }
                else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                }

                final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(sharingIntent);

                handled = true;
                break;

            // Stop goes through the service's own stop action. When the service is not bound
            // nothing is sent, but the item still counts as handled.
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches on the view id. Transport buttons become service intents, and the two indicators
     * cycle the modes.
     */
    @Override
    public void onClick(final View view) {
        if(view == null) {
            return;
        }

        final int id = view.getId();
        // Hands this playlist to the service before asking it to play. The index is the playlist's
        // current index, or 0 without a playlist, and the player type extra is 0, the same as in
        // onStart.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                final int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            // When the service plays this playlist, the service moves to the previous track
            // itself. Otherwise only the local current index moves, and the list is redrawn to
            // show the new selection.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if(playlist != null) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            // Mirrors prev. When the service is not playing this playlist, the local playlist
            // advances with reason MANUAL.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and shows a toast with the new state.
            if(getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Cycles through the repeat modes in the order OFF, ONE_TRACK, ALL_TRACKS and back to
            // OFF, showing a toast for each.
            final Playlist.RepeatMode repeatMode = getRepeatMode();

            switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Records type and index first, because the answer to a permission request arrives later in a
     * separate callback. Without WRITE_EXTERNAL_STORAGE it either shows a rationale dialog or asks
     * directly, using the group id as the request code so onRequestPermissionsResult knows the
     * sound type. With the permission already held, it maps the group id to a RingtoneManager type
     * and sets the track at once.
     */
    private void requestSetSound(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the same group id, so the result handler picks
                                // the matching sound type.
                                ActivityCompat.requestPermissions(Audio272109.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;

                            // Any answer other than OK clears the pending request, so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // Group ids outside the three sound groups do nothing here, but they still clear the
            // pending pair.
            switch(type) {
                case GROUP_ID_RINGTONE:
                    setTrackAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case GROUP_ID_NOTIFICATION:
                    setTrackAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case GROUP_ID_ALARM:
                    setTrackAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install time, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Opens the system screen where the user allows this app to modify settings. The remembered
     * type and index are picked up again in onActivityResult under REQUEST_SYSTEM_PERMISSION.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI names which app's write-settings page the system opens.
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Request codes 1 to 3 are the sound group ids. A grant runs setTrackAs with the remembered
     * index. A denial, or the empty arrays Android returns when the request is interrupted, does
     * nothing. The pending pair is cleared for every request code, including codes passed on to
     * super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            case GROUP_ID_RINGTONE:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case GROUP_ID_NOTIFICATION:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case GROUP_ID_ALARM:
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return from the write-settings screen, the outcome is read from canWriteSettings rather
     * than resultCode. If permission was granted, requestSetSound runs again and now continues to
     * the storage permission check. If not, the pending pair is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if(requestCode == REQUEST_SYSTEM_PERMISSION) {
            if(canWriteSettings()) {
                if(pendingType != -1 && pendingIndex != -1) {
                    requestSetSound(pendingType, pendingIndex);
                }
            }
            else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
               setMessage(message).
               setPositiveButton(android.R.string.ok, clickListener).
               setNegativeButton(android.R.string.cancel, clickListener).
               setOnCancelListener(cancelListener).
               create().
               show();
    }

    /**
     * Retries the content ad in the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * With the default flag, accentColor comes from the toolbar theme's primary text color when
     * that theme attribute resolves; otherwise it keeps its previous value. An explicit textColor
     * is used as given. indicatorColor starts equal to accentColor and is replaced by the theme's
     * secondary color when a toolbar theme exists. SRC_IN tinting keeps each icon's shape and
     * replaces its color.
     */
    private void applyThemeColors(final int textColor) {
        if(textColor == TOOLBAR_TEXT_COLOR_APPLY_DEFAULT) {
            final int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
                accentColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else {
            accentColor = textColor;
        }

        indicatorColor = accentColor;

        final int toolbarThemeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeId);
            indicatorColor = ThemeUtils.getSecondaryColor(toolbarContext, accentColor);
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(accentColor);
        }

        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        final ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextImage = (ImageView)findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * A primary color other than -1 becomes the controls bar background. The text color is passed
     * on unchanged, so -1 keeps the theme defaults.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
        if(primaryColor != TOOLBAR_COLOR_APPLY_DEFAULT) {
            toolbarColor = primaryColor;

            final LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
            if(v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private int toolbarColor;

    /**
     * Builds the two managed dialogs. The progress dialog can be cancelled, which also cancels the
     * running lookup. The info dialog's content view is kept in trackInfoView so onPrepareDialog
     * and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg;

        switch(id) {
            case DIALOG_TRACK_INFO_PROGRESS:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            // Acts only while a lookup is running. After showTrackInfo has cleared
                            // metadataTask, cancelling changes nothing. removeDialog drops the
                            // cached dialog, so the next showDialog creates a fresh one.
                            if(metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );

                break;

            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dlg = new AlertDialog.Builder(this).
                    setTitle(R.string.track_info_dialog_title).
                    setView(trackInfoView).
                    setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // OK and cancel both clear showingTrackInfo. onSaveInstanceState
                            // stores that flag, so a recreated screen knows whether the dialog was
                            // open.
                            showingTrackInfo = false;
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).
                    create();
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * For the info dialog, fills the view from the trackInfo fields. The title is always shown,
     * with a placeholder when it is empty. Artist, album, year, shoutcast and description each
     * show with their heading and divider only when non-empty, and are set to GONE otherwise. For
     * the progress dialog, it starts the metadata lookup for pendingItem, because showDialog calls
     * this method each time it shows the dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(tv != null) {
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                   trackInfoTitle :
                                   getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the view has been laid out.
                            // trackInfoScrollY comes from saved state, or is 0 after
                            // showTrackInfo.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                final AudioItem item = pendingItem;
                if(item != null) {
                    // A live stream is queried with MetadataTask2 unless its URL equals
                    // lastBadHtml. In that case the dialog goes straight to showTrackInfo with
                    // TrackInfo2.empty(), which shows only the title and description.
                    if(item.streamType.isLive()) {
                        if(hasNewHtml(item.url)) {
                            pendingItem = item;
                            final MetadataTask2 liveTask = new MetadataTask2(new Audio272109$16(this, item));
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel the lookup.
                            metadataTask = liveTask;

                            liveTask.execute(item.url);
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        final Audio272109$17 listener = new Audio272109$17(this, item);

                        // Bundled assets are opened as a file descriptor. The path is prefixed
                        // with a non-empty playlist.folder, so folder "music" and url "a.mp3" open
                        // "music/a.mp3". An IOException clears the lookup state and posts a
                        // runnable to the handler.
                        if(item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String path = item.url;
                                if(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }

                                final AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(afd);
                            }
                            catch(final IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;

                                if(handler != null) {
                                    handler.post(new Audio272109$18(this, item));
                                }
                            }
                        }
                        else {
                            // Any other non-live item is looked up by URL with MetadataTask.
                            final MetadataTask streamTask = new MetadataTask(listener);
                            metadataTask = streamTask;
                            streamTask.execute(item.url);
                        }
                    }
                }
                else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio272109.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is taken live from its
     * ScrollView only while the info dialog is showing; otherwise the key is absent and onCreate
     * reads 0. A non-null pendingItem is stored so that the lookup counts as loading after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if(showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position, together with the playlist's state and index, each time the
     * screen loses focus.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainedInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Cancels a running metadata lookup so its callback does not reach this destroyed activity. It
     * also clears pending state and stops the blink timer before super runs.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    /**
     * Re-acquires what onStop released. The player type is refreshed, the audio service is bound
     * with a START intent, and the cache service is bound. Each receiver is registered only while
     * its field is null, which onStop restores. The closing refreshPlaybackUi shows the idle
     * controls until onServiceConnected supplies the service.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent startIntent = new Intent("com.obviZo.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed. audioServiceConnection finishes
            // the setup once the binder arrives.
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts go to AudioServiceReceiver. The category must match the one the
        // senders use.
        if(audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Manager results go to PlaylistManagerReceiver, which swaps in loaded or expanded
        // playlists.
        if(playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272109.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding;
     * expandPlaylist's request already asks for a save after expanding. The method then cancels
     * the cache sync, unbinds both services, unregisters the receivers and nulls their fields so
     * onStart registers them again. titleView and seekBar are dropped so they are looked up
     * afresh, which also stops progressRunnable from rescheduling.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable) {
            if(!Audio272109_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is also needed while serviceBinding is still true, because bindService has
        // already registered the connection even though onServiceConnected has not yet run.
        if(serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs in the background to bring the cache service's records into line with this playlist.
     * Pinned entries whose file is missing get setFlag false. DOWNLOADED entries get setFlag true
     * when their file exists, and otherwise go back to NONE. QUEUED entries may start downloading.
     * Stale PLAYING or STREAMING marks become STOPPED. It returns whether anything changed so that
     * onPostExecute redraws the list only when needed.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by cacheServiceConnection before execute. The background thread reads the owner's
         * playlist and services through it.
         */
        Audio272109 owner;

        @Override
        protected final Boolean doInBackground(final Object[] dummy) {
            boolean changed = false;

            Playlist currentPlaylist = owner.playlist;
            if((currentPlaylist != null) && (owner.audioCacheService != null)) {
                // fileExists also requires this flag. When caching is not allowed, every pinned
                // entry has its flag cleared, and every DOWNLOADED entry is reset to NONE.
                boolean wifi = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if(owner.audioService != null) {
                    // True only when the service holds this same playlist. Otherwise activeItem
                    // stays AudioItem.empty(), and no item here counts as the active one.
                    boolean playingThis = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());

                    AudioItem activeItem = AudioItem.empty();
                    if(playingThis) {
                        activeItem = owner.audioService.getCurrentItem();
                    }

                    final int count = currentPlaylist.size();
                    // Checking isCancelled on every pass lets onStop's cancel end the loop early.
                    for(int i = 0; i < count && !isCancelled(); i ++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if(item != null) {
                            String itemUrl = item.url;
                            boolean matchesActiveItem = item.isSame(activeItem);

                            if(owner.audioCacheService.isDownloaded(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                                if(cacheItem.pinned) {
                                    boolean fileExists = (wifi &&
                                                          (owner.audioCacheService != null) &&
                                                          (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) &&
                                                          new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if(!fileExists) {
                                        owner.audioCacheService.setFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (wifi &&
                                                          (owner.audioCacheService != null) &&
                                                          (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) &&
                                                          new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if(fileExists) {
                                        owner.audioCacheService.setFlag(itemUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // QUEUED entries start a download only for remote, non-live items
                                // and only while downloads are allowed. A PLAYING or STREAMING
                                // mark on any item other than the service's current one in this
                                // playlist becomes STOPPED.
                                final CacheItem.CacheState state = cacheItem.state;
                                if(downloadAllowed &&
                                   (state == CacheItem.CacheState.QUEUED)) {
                                    if(item.isRemote() && !item.streamType.isLive()) {
                                        owner.audioCacheService.downloadIfAbsent(item.url);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if(!playingThis || !matchesActiveItem) {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item in this playlist is marked STREAMING or
                            // PLAYING while it plays, or PAUSED while paused. This happens whether
                            // or not the item is downloaded.
                            if(playingThis && matchesActiveItem) {
                                if(owner.audioService.isPlaying()) {
                                    if(owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if(owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service nothing can be playing, so only the file-existence
                    // checks run.
                    final int count = currentPlaylist.size();
                    for(int i = 0; i < count && !isCancelled(); i ++) {
                        final AudioItem item = currentPlaylist.getItem(i);
                        if(item != null) {
                            String itemUrl = item.url;

                            if(owner.audioCacheService.isDownloaded(itemUrl)) {
                                final CacheItem cacheItem = owner.audioCacheService.getItem(itemUrl);
                                if(cacheItem.pinned) {
                                    boolean fileExists = (wifi &&
                                                          (owner.audioCacheService != null) &&
                                                          (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) &&
                                                          new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if(!fileExists) {
                                        owner.audioCacheService.setFlag(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (wifi &&
                                                          (owner.audioCacheService != null) &&
                                                          (cacheItem.fileName != null) &&
                                                          (cacheItem.fileName.length() > 0) &&
                                                          new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());

                                    if(fileExists) {
                                        owner.audioCacheService.setFlag(itemUrl, true);
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if((currentPlaylist != null) && (owner.audioCacheService == null)) {
            }

            return changed;
        }

        /**
         * Runs on the main thread. It redraws the list only when the sync changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            if(!isCancelled() && changed) {
                if(owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Polls the service once a second while it plays, rescheduling itself on the seek bar. A
     * position of -1 shows 0:00, and ProgressBar clamps the -1 progress to 0. The chain ends when
     * playback stops, the service is gone or seekBar has been nulled by onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the playlist position as its item id and the action as its group id, so
     * onContextItemSelected recovers both from the MenuItem. A valid index whose item is null
     * still gets the sound and share entries, under a generic header. The ringtone entry also
     * requires phone service.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, position);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationMenuEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmMenuEnabled) {
                menu.add(GROUP_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 carries no playlist position and goes straight to super. Every other id is
     * treated as a position and dispatched by group id.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = true;
        final int id = item.getItemId();

        if(id == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            Intent intent = null;
            final int groupId = item.getGroupId();

            switch(groupId) {
                case GROUP_ID_RINGTONE:
                    // Write-settings permission is obtained first. Once it is granted,
                    // onActivityResult calls requestSetSound, which then handles storage
                    // permission and the actual setting.
                    if(ringtoneMenuEnabled) {
                        if(canWriteSettings()) {
                            requestSetSound(GROUP_ID_RINGTONE, id);
                        }
                        else {
                            requestWriteSettings(GROUP_ID_RINGTONE, id);
                        }
                    }
                    break;

                case GROUP_ID_NOTIFICATION:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            requestSetSound(GROUP_ID_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettings(GROUP_ID_NOTIFICATION, id);
                        }
                    }
                    break;

                case GROUP_ID_ALARM:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            requestSetSound(GROUP_ID_ALARM, id);
                        }
                        else {
                            requestWriteSettings(GROUP_ID_ALARM, id);
                        }
                    }
                    break;

                // Shares describeTrack of the chosen item, falling back to "listening to" plus the
                // app name. Missing playlists and missing items each show their own toast.
                case GROUP_ID_SHARE:
                    if(shareMenuEnabled) {
                        if(playlist != null) {
                            final AudioItem foundItem = playlist.getItem(id);
                            if(foundItem != null) {
                                String text = describeTrack(foundItem);
                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Only remote, non-live items qualify. The item is downloaded first, and a
                // PendingIntent wrapping a PLAY intent to AudioService is handed along so the
                // download can start playback. That intent carries the track index, playlist id,
                // the manager's action prefix, the title and a PendingIntent for a manager LOAD of
                // the saved playlist file. Each PendingIntent gets its own RequestCodes.next()
                // code, because matching PendingIntents ignores extras.
                case GROUP_ID_PLAY:
                    if(playlist != null) {
                        final AudioItem playItem = playlist.getItem(id);
                        if((playItem != null) && playItem.isRemote() && !playItem.streamType.isLive()) {
                            final int nextCode = RequestCodes.next();
                            final Playlist localPlaylist = playlist;
                            final String title = playItem.title;

                            final Intent playIntent = new Intent("com.obviZo.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);

                            if(localPlaylist != null) {
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", localPlaylist.id);
                            }

                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio272109_PlaylistManager.getActionPrefix());

                            if((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.obviZo.extra.TITLE", title);
                            }

                            final Intent loadIntent = Audio272109_PlaylistManager.createLoadIntent(this,
                                    "Audio272109_playlist.json");
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            final PendingIntent pendingIntent = PendingIntent.getService(this, nextCode, playIntent, 0);
                            if(pendingIntent != null) {
                                // When the cache service is bound, it is called directly.
                                // Otherwise a DOWNLOAD intent with the same URL and autoplay
                                // PendingIntent starts the service.
                                if(audioCacheService != null) {
                                    audioCacheService.download(playItem.url, false, true, pendingIntent);
                                }
                                else {
                                    intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.obviZo.extra.FROM_URI", playItem.url);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Caches a remote, non-live item without autoplay. A bound service uses
                // downloadIfAbsent; otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                case GROUP_ID_CACHE:
                    if(playlist != null) {
                        AudioItem cacheItem = playlist.getItem(id);
                        if((cacheItem != null) && cacheItem.isRemote() &&
                           !cacheItem.streamType.isLive()) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.obviZo.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                            else {
                                audioCacheService.downloadIfAbsent(cacheItem.url);
                            }
                        }
                    }
                    break;

                // Cancelling works only while the cache service is bound, because no intent
                // fallback exists for it.
                case GROUP_ID_CANCEL_CACHE:
                    if((playlist != null) && (audioCacheService != null)) {
                        final AudioItem cancelItem = playlist.getItem(id);
                        if(cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.url);
                        }
                    }
                    break;

                case GROUP_ID_POD_PLAY:
                case GROUP_ID_POD_RESUME:
                    playTrack(id);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service holds this playlist and the chosen row is its current
                // index, so pausing another row does nothing. Pause and stop both turn off
                // autoplay first.
                case GROUP_ID_PAUSE_TRACK:
                    if((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_ID_STOP_TRACK:
                    if((audioService != null) && (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // When the row is the service's current track it is rewound to 0. With the cache
                // service bound, the stored progress for that URL is set to 0 either way. The list
                // is redrawn whenever something was reset.
                case GROUP_ID_RESET_TRACK:
                    if((audioService != null) && (playlist != null)) {
                        boolean updateList = false;

                        if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if(audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            }

                            updateList = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            updateList = true;
                        }

                        if(updateList) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case GROUP_ID_DELETE_CACHED_ITEM:
                    if(playlist != null) {
                        AudioItem cachedItem = playlist.getItem(id);
                        if(cachedItem != null) {
                            if(audioCacheService == null) {
                                intent = new Intent("com.obviZo.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", cachedItem.url);

                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteCached(cachedItem.url);
                            }
                        }
                    }
                    break;

                // Records the item and opens the progress dialog. onPrepareDialog then starts the
                // lookup for pendingItem.
                case GROUP_ID_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem foundItem = playlist.getItem(id);
                        if(foundItem != null) {
                            pendingItem = foundItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Hands the current playlist to the manager's static setLoadedPlaylist slot and then starts
     * SAVE. The slot must be filled before the intent is sent. The file name is the same one used
     * by LOAD, EXPAND and the play intent's load request.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.obviZo.Audio272109.PlaylistManager.action.SAVE",
                null, this, Audio272109_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272109_playlist.json");
        Audio272109_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String formatTime(final int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Ringtone, notification and alarm setting all require external storage to be in the
     * MEDIA_MOUNTED state.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid with an item
     * present, the item is not a live stream, and, for ringtones, that the device has phone
     * service. Each failed check shows its own toast. Only then does SetRingtoneService receive
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAs(final int index, final int type) {
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;

                if(playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if(item != null) {
                    if(item.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types that setTrackAs receives. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Only a PHONE_TYPE_NONE report counts as no phone service. When no TelephonyManager is
     * available, the device is treated as having one.
     */
    private boolean hasPhoneService() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Sets the playlist's current index first, so list and service agree. Then, when the adapter
     * has an item at that position and the service is bound, it hands the playlist over and sends
     * PLAY with the index. titleView is nulled so the title view is looked up again. If the bind
     * has not completed, it binds again with the same intent; otherwise it refreshes the controls
     * at once.
     */
    private void playTrack(final int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            final AudioItem item = (AudioItem)adapter.getItem(position);
            if((item != null) && (audioService != null)) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                audioService.setAutoPlay(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", position);

                startService(playIntent);

                titleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * True for any non-null URL other than lastBadHtml. A null URL never counts as new.
     */
    private boolean hasNewHtml(final String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * Called from metadata listeners. It clears the lookup state at once and posts the dialog swap
     * to the handler so it runs on the main thread. The swap removes the progress dialog, fills
     * the fields, scrolls the text back to the top and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        metadataTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * With real metadata, the title becomes the item title, a blank line and the song title; item
     * "Radio X" with song "Track Y" gives "Radio X", an empty line, then "Track Y". The shoutcast
     * block lists status, listeners, peak, maximum and bitrate, one per line. Null, or the shared
     * TrackInfo2.empty() instance (compared by reference), leaves only the item title. Artist,
     * album and year are always blanked, so onPrepareDialog hides their rows.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String textShoutCast;

        if((info != null) && (info != TrackInfo2.empty())) {
            final String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() :
                    item.title;

            // A streamStatus other than 0 is shown as online.
            textShoutCast = getString((info.streamStatus != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners,
                            info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners,
                            info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate,
                            info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            textShoutCast = "";
        }

        trackInfoShoutcast = textShoutCast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ignores null or empty messages. The shared Toast is created once and then only has its text
     * replaced.
     */
    private void showToast(final String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Counts as true whenever the service's playlist passes isSamePlaylist, whatever the playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
            (playlist != null) &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Seeds the manager with a playlist that has no tracks but carries this screen's id, source,
     * modes and owner. It then asks the manager to EXPAND the four resource arrays and save the
     * result to the JSON file. The answer arrives as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING; both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent loadIntent = new Intent("com.obviZo.Audio272109.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio272109_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272109/playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio272109_PlaylistManager.setLoadedPlaylist(builder.build());

        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio272109_track_files);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio272109_track_titles);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio272109_track_descriptions);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio272109_track_types);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272109_playlist.json");
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use; after that it only swaps in the playlist. It then restores
     * the scroll position. With both playlist and service present, a pending autoPlayTrack, or
     * track 0 for refreshPending, plays if the service is stopped or is paused on a different
     * playlist. Without the service, these requests wait for onServiceConnected.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272109));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if((playlist != null) && (audioService != null)) {
            if(autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed even when it was not played, so a later refresh does not interrupt
                // playback that is already running.
                autoPlayTrack = -1;
            }
            else if(refreshPending) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending there is nothing to start, and refreshPending stays
                // as it is.
                return;
            }

            refreshPending = false;
        }
    }

    /**
     * Applies the mode to both the screen's playlist and the service's playlist. The service list
     * is shuffled only when its order differs from the just-shuffled local list, or when there is
     * no local list. When both fields hold the same object, hasSameOrder is true and the list is
     * not shuffled twice. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(final ShuffleMode shuffleMode, final String toast) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist serviceList;
        if(audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if(serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if(shuffleMode == ShuffleMode.SHUFFLE) {
                if((playlist != null) ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SHUFFLE is tinted with accentColor. SEQUENTIAL and any other value reset the icon and tint
     * it with indicatorColor.
     */
    private void updateShuffleIndicator(final ShuffleMode shuffleMode) {
        final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            int color;

            switch(shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = indicatorColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the playlist, redraws the indicator and stores the name
     * under REPEAT_MODE so getRepeatMode finds it later.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String toast) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor. ONE_TRACK shows the repeat-one icon in
     * accentColor. ALL_TRACKS shows the plain icon in accentColor, because the SRC_IN filter
     * applied after the switch is the last one set.
     */
    private void updateRepeatIndicator(final RepeatMode repeatMode) {
        final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            int color;

            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));

                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = accentColor;

                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatIndicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up the view lazily, so the method works whether or not the controls layout was
     * inflated.
     */
    private void setTotalTimeText(final String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Reads from this activity's own preferences file, the same one saveListPosition writes. It
     * defaults to row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            final int currentIndex = prefs.getInt("listIndex", 0);

            if(layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (NO_POSITION). It also
     * stores the playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The saved preference comes first. The fallbacks below are reached only when getPrefs returns
     * null, because loadSavedShuffleMode otherwise returns the stored name or SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadSavedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Resolves the repeat mode the same way, from preferences first and then from the playlist,
     * the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored string matches no constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored. A stored string that matches no constant
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;

        final SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * A named preferences file, unlike the per-activity getPreferences file used for the list
     * position. Any code opening "com.obviZo.AudioActivity" sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are non-empty. For example, title
     * "Intro" with artist "Band" only gives "Intro (Band)". An untitled item falls back to its
     * URL, and a non-empty result is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";

        if(item != null) {
            final String title = item.title;
            if((title != null) && (title.length() > 0)) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = ((album != null) && (album.length()) > 0);
                final boolean hasArtist = ((artist != null) && (artist.length()) > 0);
                final boolean hasYear = ((year != null) && (year.length()) > 0);

                text = title;

                if(hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if(hasAlbum) {
                        text += album;

                        if(hasArtist) {
                            text += ", " + artist;
                        }

                        if(hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        text += artist;

                        if(hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // The URL is appended after the parenthesised part only for titled items that
                // allow sharing it. An untitled item's text is already just its URL.
                if(item.shouldShareUrl()) {
                    if(text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            }
            else {
                final String url = item.url;
                if((url != null) && (url.length() > 0)) {
                    text = item.url;
                }
            }
        }

        // An empty result stays empty, so callers can detect it and use their own fallback text.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * Asks the manager to LOAD the saved file with the given maximum age. Its reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylistIfStale(final long durationMsecs) {
        final Intent loadIntent = new Intent("com.obviZo.Audio272109.PlaylistManager.action.LOAD", null, this,
                Audio272109_PlaylistManager.class);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272109_playlist.json");
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", durationMsecs);

        startService(loadIntent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * progressRunning so that onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else {
            progressRunning = true;
        }
    }

    /**
     * Clears progressRunning in every case, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    /**
     * Looks up seekBar again each time because onStop nulls it. While the service plays this
     * playlist, seeking is enabled. If the service is prepared, the bar's maximum is set to the
     * duration and the times are shown, with -1 shown as 0:00. The title is replaced only when
     * none is shown or it reads no_track, and the one-second poll starts while playing. Otherwise
     * every control is reset to the idle state with the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if(titleView == null || statusText == null ||
                       statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int timeInt = audioService.getCurrentPosition();
                    String time;
                    if(timeInt != -1) {
                        seekBar.setProgress(timeInt);
                        time = formatTime(timeInt);
                    }
                    else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    timeInt = audioService.getDuration();
                    if(timeInt != -1) {
                        time = formatTime(timeInt);
                    }
                    else {
                        time = "0:00";
                    }

                    setTotalTimeText(time);

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // fromUser leaves out setProgress calls from the poll and from broadcasts, which
                // would otherwise seek to the position the player already has. A drag on another
                // playlist only updates the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar,
                                                  final int progress, final boolean fromUser) {
                        if(fromUser && (audioService != null)) {
                            if(isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState still saves
     * it.
     */
    private void setTrackTitle(final String title) {
        statusText = title;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service holds this playlist; with another screen's playlist playing, play is shown.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean isPlayingIndicator = (isPlaying && isPlayingThisPlaylist());
        final boolean showPause = isPlayingIndicator;
        final boolean showPlay = !isPlayingIndicator;

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops blinking and leaves the time visible. It does nothing until the time view has been
     * looked up.
     */
    private void resetBlink() {
        if((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Alternates the current-time view between visible and invisible on each tick. blinkVisible
     * holds the state to apply on the next tick.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Finishes the bind: it takes the service from the binder, marks it bound and redraws the
        // controls. It then reconciles playlists. A service with no tracks receives this playlist.
        // A service already holding the same playlist makes the screen adopt the service's
        // instance, in the adapter too, so index and order are shared. Finally it runs any pending
        // autoplay or refresh request and redraws both mode indicators.
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            audioService = (AudioService)((ServiceBinder)binder).service.get();

            serviceBound = true;

            refreshPlaybackUi();

            if(audioService != null && isPlayingThisPlaylist()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(blinkTask != null) {
                        blinkTask.stop();
                    }
                }
            }

            if((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                if((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // Autoplay takes priority over refreshPending. Both are consumed here, so
                // refreshList does not start them a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if(refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound, it calls setCurrentFile with "audio_cache.dat" and mergeAndDelete with this
     * screen's own cache file name. It then starts a sync task, which is kept in cacheSyncTask so
     * onStop can cancel it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio272109_cache.dat");

            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.owner = Audio272109.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            adView = null;
        }
    };

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.obviZo.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist, so another screen's playback
     * leaves these controls alone. STATE_CHANGED mirrors the player state.
     * NOW_PLAYING_TEXT_CHANGED sets the title, using no_track when the text is empty and a blank
     * title when playback is stopped while a real title is shown. ERROR puts the message in the
     * title.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                final String name = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);

                switch(state) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetBlink();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkTask != null) {
                            blinkTask.stop();
                        }

                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;

                    // The seek bar is looked up again if onStop nulled it. The title is blanked
                    // unless it already reads no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();

                        if(statusText != null &&
                           !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                }

                // Every state change redraws the list, so rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position updates are applied only while the seek bar is attached. A missing
                    // extra counts as position 0.
                    int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");

                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if((audioService != null) &&
                   (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                   (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if("com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.obviZo.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if(error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.getLock();

                // The caller has already stored newPlaylist in playlist, so this branch runs when
                // the service holds some other instance. A different playlist returns early, and
                // the service keeps it. For the same playlist, the service's current track is
                // located in the new list. The service list's index is used when its item there
                // matches the service's current item; otherwise the item is searched for, then its
                // URL. Index -1 leaves the new list's index unchanged.
                if(servicePlaylist != playlist) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int findIndex = servicePlaylist.getCurrentIndex();
                    if((findIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(findIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if(serviceItem != null) {
                            findIndex = newPlaylist.indexOf(serviceItem);
                            if(findIndex == -1) {
                                findIndex = newPlaylist.indexOf(serviceItem.url);
                            }
                        }
                        else {
                            findIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(findIndex)) {
                        newPlaylist.setCurrentIndex(findIndex);
                    }
                }

                // The new list takes on the service's playback state, and then it replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, reapply the saved
     * modes, sync the playlist into the service and redraw. LOADED also saves the list and
     * refreshes the playback controls, while EXPANDED stops the refresh animation. NOT_LOADED
     * starts an expansion. ERROR stops the animation only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the list
                // that was on screen. It is true when the service has no playlist or holds that
                // one.
                final boolean resume = (audioService != null) &&
                                       ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap, so the saved preferences override any modes
                // stored in the loaded file.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio272109_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if(resume) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isPlayingThisPlaylist()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(blinkTask != null) {
                                blinkTask.stop();
                            }
                        }
                    }
                }
            }
            else if("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean resume = (audioService != null) &&
                    ((audioService.getPlaylist() == null) ||
                     audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio272109_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(resume) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if("com.obviZo.Audio272109.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.obviZo.Audio272109.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String extra = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if(extra != null) {
                    // An unknown STATUS string makes valueOf throw. Only ERROR_EXPANDING has an
                    // effect here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private static final int DISPLAY_ROTATION_UNKNOWN = -1;

    private static final int TOOLBAR_TEXT_COLOR_APPLY_DEFAULT = -1;
    private static final int TOOLBAR_COLOR_APPLY_DEFAULT = -1;

    /**
     * Request code for the write-settings screen. onActivityResult matches it.
     */
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    /**
     * Ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    private static boolean showPlaybackHints = true;

    // Context menu groups; the first three also serve as permission request codes.
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_PLAY = 11;
    private static final int GROUP_ID_CACHE = 12;
    private static final int GROUP_ID_CANCEL_CACHE = 13;
    private static final int GROUP_ID_POD_PLAY = 14;
    private static final int GROUP_ID_POD_RESUME = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_RESET_TRACK = 18;
    private static final int GROUP_ID_DELETE_CACHED_ITEM = 19;

    /**
     * Content view of the info dialog. It is null until DIALOG_TRACK_INFO is first created.
     */
    private View trackInfoView;
    /**
     * Item whose metadata was requested. It is set before the progress dialog is shown, parcelled
     * into saved state, and cleared when a lookup finishes, fails or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The lookup currently running, or null. It is cancelled from the progress dialog's cancel
     * listener and from onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * URL that hasNewHtml compares against so a live lookup is skipped. Volatile makes a write
     * from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. It is saved, and on restore it also forces a
     * playlist load with maximum age 0.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's text. It is reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
}
