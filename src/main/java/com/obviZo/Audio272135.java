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

import com.obviZo.CacheItem.CacheState;
import com.obviZo.Playlist.AdvanceReason;
import com.obviZo.Playlist.PlaylistSource;
import com.obviZo.Playlist.RepeatMode;
import com.obviZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio272135 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    /**
     * Background colour from the toolbar swatch; onToolbarSwatchReady stores it and paints the
     * music control bar with it.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved, restored and compared against the no_track string by refreshPlaybackUi and the
     * service receiver.
     */
    private String statusText;
    /**
     * Passed to AppUtils.getAppName when the default share text is built; -1 means onCreate has
     * not filled it yet, and onCreate fills it from AppUtils.getAccentColor.
     */
    int fallbackTitleId = -1;

    /**
     * Static, so one resolver serves every instance of this activity; isParentReachable queries it
     * with the "material" key.
     */
    private static ParentHelper parentResolver = new ParentHelper();
    /**
     * True when the track arrays must be expanded through the playlist manager instead of being
     * built inline; it gates saving in onStop and reloading in onRestart, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and the audio connection start track 0 once the service is
     * known; onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index requested by the launch intent's "AutoPlayTrack" extra; -1 means none, and it is
     * set back to -1 once the track has been started.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds bindService's return value for the cache service, so onStop only unbinds a binding
     * that was accepted.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;
    private AudioService audioService;
    /**
     * Cleared when the cache service disconnects.
     */
    private AdViewHolder cacheObserver;

    /**
     * Refresh menu item whose action view serves as the progress animation; it is null before the
     * menu exists and whenever needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it later; it is saved with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Sound assignment waiting on a permission or settings screen: 1 ringtone, 2 notification, 3
     * alarm, -1 nothing pending. It is paired with pendingTrackIndex, and every path that finishes
     * or declines the request resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;


    private boolean retainingConfig;
    /**
     * Compared by isDifferentFromLast against a live stream's URL; an equal URL makes the info
     * dialog skip the metadata fetch. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog, written by showTrackInfo and read by onPrepareDialog for
     * dialog 2; all six strings go into the saved state so a dialog that is showing survives
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; a non-null value in the saved state tells onCreate a
     * fetch was in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Running metadata task for the info dialog; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * re-applied after the description is set.
     */
    int trackInfoScrollY;

    /**
     * True while info dialog 2 is open; cleared by its OK button or by cancelling it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    private Playlist playlist;

    protected RecyclerView trackList;

    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the message instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private SeekBar seekBar;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Defaults until applyThemeColor derives both colours from the toolbar theme or swatch;
     * accentColor tints the active controls and secondaryColor tints inactive shuffle and repeat
     * indicators.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending is set as soon as a bind is
     * requested, so onStart does not bind a second time while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Per-action switches for the track context menu; each is checked both when the menu is built
     * and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the share entry is shown on the toolbar or removed from the options menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * Visibility to apply on the next blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there; the info dialog code posts through it from task callbacks.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Background reconciliation started by the cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // Toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The flag is flipped after it is applied, so successive ticks alternate VISIBLE and
            // INVISIBLE; the null check covers ticks that fire before the time view has been
            // looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Maps RingtoneManager type constants to a display label: TYPE_RINGTONE is 1,
     * TYPE_NOTIFICATION 2 and TYPE_ALARM 4. Any other value throws IllegalArgumentException, so
     * callers must pass one of those three constants.
     */
    private String getSoundTypeName(int type) {
        int id = 0;

        switch (type) {
            case 1: id = R.string.ringtone; break;
            case 2: id = R.string.notification_sound; break;
            case 4: id = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * statusText is recorded before the view lookup so saved state and later comparisons still see
     * the text when the layout has no title view; the view is found lazily because onStop drops
     * the cached reference.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the view up lazily and ignores the call when the layout has no current-time view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio272135_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * A negative position, such as a stale adapter position, is ignored rather than passed to
     * playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, position);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    ensureStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        // Play hands the activity's playlist to the service and starts its play action at the
        // playlist's current index, falling back to 0 when there is no playlist; nothing happens
        // before the service is bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (id == R.id.prev) {
            // While the service is playing this playlist, previous and next go to the service;
            // otherwise only the local selection moves and the list is redrawn so the highlight
            // follows.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, showing a toast at
            // each step.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the item is left to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track and opens progress dialog 3; onPrepareDialog then starts the
        // metadata fetch, whose result replaces the progress dialog with info dialog 2.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    trackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Groups 1 to 3 set a sound type. WRITE_SETTINGS is checked first: if it is
                // granted the flow continues with the storage permission; if not, the system
                // settings screen opens and onActivityResult resumes the flow. The group number
                // doubles as the pending request code.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(1, itemId);
                    } else {
                        requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(2, itemId);
                    } else {
                        requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermissionThenSet(3, itemId);
                    } else {
                        requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            // describeItem returns an empty string when the track has neither
                            // title nor URL, in which case the share text falls back to the app
                            // name.
                            String status = describeItem(track);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Group 11 applies only to remote, non-live tracks. It builds a play intent
                    // wrapped in a PendingIntent that the cache service receives with the
                    // download, together with the playlist id, the manager's action prefix and a
                    // nested PendingIntent that loads the saved playlist JSON. Each PendingIntent
                    // gets a fresh code from RequestCodes.next(), because PendingIntents that
                    // differ only in extras would otherwise be treated as one.
                    if ((track != null) && track.isRemote() && !track.streamType.isLive()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272135_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.obviZo.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio272135_PlaylistManager.createLoadIntent(this, "Audio272135_playlist.json");
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same URL, autoplay flag and PendingIntent travel in a DOWNLOAD
                            // intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(track.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Group 12 downloads without autoplay, under the same remote, non-live rule as
                    // group 11.
                    if ((track != null) && track.isRemote() && !track.streamType.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadIfAbsent(track.url);
                        }
                    }
                }
                break;

            case 13:
                // Group 13 cancels a download, which needs a bound cache service; without one the
                // choice is ignored.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both start the chosen track.
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Groups 16 and 17 pause or stop only when the chosen track is the current track
                // of the playlist the service holds; for any other track they do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Group 18 rewinds the track. For the track now in the service it also seeks the
                // player to 0; for any other track only the stored progress in the cache is reset.
                // The list is redrawn only when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Group 19 deletes the cached copy, directly through a bound cache service or
                // through a DELETE intent when it is not bound.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(track.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = this;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        setToolbarTitle(R.string.Audio272135_activity_title);
        // The control bar is a ViewStub inflated with the music_controls layout; an inflated id of
        // -1 keeps the id of the inflated root, and the stub is hidden when inflation returns
        // null.
        final ViewStub customLayout = (ViewStub)findViewById(R.id.music_controls);
        if (customLayout != null) {
            customLayout.setLayoutResource(R.layout.music_controls);
            customLayout.setInflatedId(-1);

            View view = customLayout.inflate();
            if (view == null) {
                customLayout.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons switches
        // between them on each state change; the other controls only need their click listener.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        trackList = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when only row contents change.
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean restoredTrackInfoShowing = false;

        if (fallbackTitleId == -1) {
            fallbackTitleId = AppUtils.getAccentColor(this);
        }

        // Restores the info dialog and toolbar state. A non-null trackInfoItem means a fetch was
        // running, so restoredTrackInfoShowing is forced true, which makes the playlist load below
        // use a maximum age of 0.
        if (savedInstanceState != null) {
            restoredTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredTrackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredTrackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch intent can ask for a track to start automatically; the request is carried out
        // in refreshPlaylistView or in the audio connection, whichever first has both the playlist
        // and the service.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is not already loading, an expandable playlist is loaded from its saved
        // JSON with a maximum age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 while
        // track info is open or being fetched. A PLAYLIST_NOT_LOADED broadcast then leads to
        // expandPlaylist. A non-expandable playlist is built right away from the resource arrays.
        if (!Audio272135_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272135_track_types, R.array.Audio272135_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = ((!showingTrackInfo && !restoredTrackInfoShowing) ? 86400000L : 0L);
                loadPlaylist(maxAge);

            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as expandPlaylist, and the current shuffle and repeat modes are
                // copied in so a freshly built list matches the indicators.
                builder.id = "Audio272135/playlist_29";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio272135_track_files, R.array.Audio272135_track_titles, R.array.Audio272135_track_descriptions, R.array.Audio272135_track_types);
                resourceBuilder.source = PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            // While the manager is still loading, the playlist arrives later by broadcast. On a
            // fresh start expandability is worked out here because no saved state supplies it, and
            // an expansion in progress turns the refresh animation on, or defers it until the menu
            // exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio272135_track_types, R.array.Audio272135_track_files);
            }
            if (Audio272135_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take its colours from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * A color of -1 means "take it from the theme": accentColor becomes the primary text colour of
     * the toolbar theme and keeps its previous value when no toolbar theme is set. secondaryColor
     * is then derived from accentColor by ThemeUtils.getSecondaryColor, or equals accentColor
     * without a theme. Transport buttons and time labels are tinted with the accent colour, and
     * the shuffle and repeat indicators with the secondary colour.
     */
    private void applyThemeColor(int color) {
        final Context context = this;

        if (color == -1) {
            int resId = ThemeUtils.getResourceId(context, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(context, resId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        secondaryColor = accentColor;

        int resId = ThemeUtils.getResourceId(context, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(context, resId), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player, off the
     * main thread. The activity field must be set before execute, as the cache connection does.
     * doInBackground returns whether any record changed, and onPostExecute redraws the list unless
     * the task was cancelled; onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio272135 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so the cast holds.
            Boolean changed = (Boolean)result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.trackList != null) {
                        RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if ((playlist != null) && (activity.cacheService != null)) {
                // cacheMinimized holds NetworkState.isCacheAllowed(); while it is false every
                // downloaded entry counts as unavailable. offlineMinimized holds
                // isDownloadAllowed() and gates restarting queued downloads.
                final boolean cacheMinimized = NetworkState.isCacheAllowed();
                boolean offlineMinimized = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The service's current item is only meaningful when the service holds this
                    // same playlist; otherwise AudioItem.empty() is used for the comparison.
                    boolean isLoadedBackgroundPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (isLoadedBackgroundPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = playlist.size();
                    // The loop checks isCancelled on each pass so onStop can end a long scan
                    // early, and it skips null items.
                    for (int i=0 ; i<n && !isCancelled() ; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;

                        boolean isCurrentItem = item.isSame(currentItem);

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem staleItem = activity.cacheService.getItem(uri);
                            // A pinned entry loses its flag when caching is not allowed or its
                            // file is missing; it keeps the flag when the file is still there.
                            if (staleItem.pinned) {
                                boolean fileAvailable = cacheMinimized;
                                if (fileAvailable) {
                                    // A file counts as present only when the record names a
                                    // non-empty file and that file exists at the cache service's
                                    // path for it.
                                    boolean exists = ((activity.cacheService != null) && (staleItem.fileName != null) && (staleItem.fileName.length() > 0) &&
                                                      (new File(activity.cacheService.getFilePath(staleItem.fileName)).exists()));
                                    fileAvailable = (fileAvailable && exists);
                                }
                                if (!fileAvailable) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (staleItem.state == CacheState.DOWNLOADED) {
                                boolean fileAvailable = cacheMinimized;
                                if (fileAvailable) {
                                    boolean exists = ((activity.cacheService != null) && (staleItem.fileName != null) && (staleItem.fileName.length() > 0) &&
                                                      (new File(activity.cacheService.getFilePath(staleItem.fileName)).exists()));
                                    fileAvailable = (fileAvailable && exists);
                                }
                                if (fileAvailable) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheState cacheState = staleItem.state;
                            // Queued entries restart their download when downloads are allowed,
                            // for remote, non-live tracks only. Entries left PLAYING or STREAMING
                            // are marked STOPPED unless they are the service's current track in
                            // this playlist.
                            if (offlineMinimized && (cacheState == CacheState.QUEUED)) {
                                if (item.isRemote() && !item.streamType.isLive()) {
                                    activity.cacheService.downloadIfAbsent(item.url);
                                }
                            } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING)) && (!isLoadedBackgroundPlaylist || !isCurrentItem)) {
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track takes its state from the service, STREAMING or PLAYING
                        // while it plays and PAUSED while paused. This runs whether or not the
                        // track is downloaded.
                        if (isLoadedBackgroundPlaylist && isCurrentItem) {
                            CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheState.PAUSED;
                                activity.cacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Without a bound audio service no track can be current, so only the
                    // file-availability pass runs.
                    int n = playlist.size();
                    for (int i=0 ; i<n && !isCancelled() ; i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.url;

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem staleItem = activity.cacheService.getItem(uri);
                            if (staleItem.pinned) {
                                boolean fileAvailable = cacheMinimized;
                                if (fileAvailable) {
                                    boolean exists = ((activity.cacheService != null) && (staleItem.fileName != null) && (staleItem.fileName.length() > 0) &&
                                                      (new File(activity.cacheService.getFilePath(staleItem.fileName)).exists()));
                                    fileAvailable = (fileAvailable && exists);
                                }
                                if (!fileAvailable) {
                                    activity.cacheService.setFlag(uri, false);
                                    changed = true;
                                }
                            } else if (staleItem.state == CacheState.DOWNLOADED) {
                                boolean fileAvailable = cacheMinimized;
                                if (fileAvailable) {
                                    boolean exists = ((activity.cacheService != null) && (staleItem.fileName != null) && (staleItem.fileName.length() > 0) &&
                                                      (new File(activity.cacheService.getFilePath(staleItem.fileName)).exists()));
                                    fileAvailable = (fileAvailable && exists);
                                }
                                if (fileAvailable) {
                                    activity.cacheService.setFlag(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            } break;

            default: {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text;
                    View labelText;
                    View labelUnderline;
                    View view;

                    text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String titleText;
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        } else {
                            titleText = trackInfoTitle;
                        }
                        text.setText(titleText);
                    }

                    labelText = trackInfoView.findViewById(R.id.artist_heading);
                    labelUnderline = trackInfoView.findViewById(R.id.artist_line);
                    view = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            text = (TextView)view;
                            text.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.album_heading);
                    labelUnderline = trackInfoView.findViewById(R.id.album_line);
                    view = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            text = (TextView)view;
                            text.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.year_heading);
                    labelUnderline = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            text = (TextView)view;
                            text.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    labelUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            text = (TextView)view;
                            text.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }

                    labelText = trackInfoView.findViewById(R.id.description_heading);
                    labelUnderline = trackInfoView.findViewById(R.id.description_line);
                    view = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (labelText != null) labelText.setVisibility(View.VISIBLE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.VISIBLE);
                        if (view != null) {
                            text = (TextView)view;
                            text.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out; scrolling right away would be limited by the old content
                            // height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (labelText != null) labelText.setVisibility(View.GONE);
                        if (labelUnderline != null) labelUnderline.setVisibility(View.GONE);
                        if (view != null) view.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == 3) {
            // Dialog 3 is where the fetch starts. For live streams MetadataTask2 is used, unless
            // the URL equals lastBadHtml, in which case the info opens at once with empty
            // metadata. Non-live items use AssetInfoTask for bundled assets and MetadataTask for
            // anything else.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    if (isDifferentFromLast(item.url)) {
                        trackInfoItem = item;
                        MetadataTask2 task = new MetadataTask2(new Audio272135$16(this, item));
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackInfo2.empty());
                    }

                } else {
                    trackInfoItem = item;
                    Audio272135$17 receiver = new Audio272135$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(receiver);
                        trackInfoTask = task;
                        try {
                            String uriToTest = item.url;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder, so folder "music"
                            // and url "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the url as it is.
                            if ((assetFolder != null) && !"".equals(assetFolder)) {
                                uriToTest = assetFolder + "/" + uriToTest;
                            }

                            AssetFileDescriptor fd = this.getAssets().openFd(uriToTest);
                            task.execute(fd);

                        } catch (IOException e) {
                            e.printStackTrace();

                            // The info dialog is posted so it opens after onPrepareDialog
                            // returns, with the item's title and description.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio272135$18(this, item));
                            }
                        }

                    } else {
                        MetadataTask task = new MetadataTask(receiver);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }

            } else {
                // With no item to fetch, as after a cancelled fetch, the progress dialog is
                // removed in a posted runnable, once the current show has finished.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean changed = super.onCreateOptionsMenu(inflater, menu, false);
        return changed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = false;

        int id = item.getItemId();

        if (id == R.id.refresh)  {
            // The scroll position is saved before expanding, so the list can return to it when the
            // expanded playlist replaces the adapter contents.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            changed = true;

        } else if (id == R.id.stop)  {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            changed = true;

        } else if (id == R.id.shuffle_mode_off) {
            // The menu variants set the mode without a toast; the repeat variants also require a
            // loaded playlist.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);

        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                changed = true;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                changed = true;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                changed = true;
            }

        } else if (id == R.id.goto_current_track)  {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            changed = true;

        } else if (id == R.id.share) {
            // The share text is chosen in order: the service's now-playing text when it is
            // prepared and not the no_track placeholder, with the stream URL appended for live
            // items; then the playlist's current item; then a generic line with the app name.
            String status = "";
            if ((audioService != null) && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0)) {
                    if (!nowPlaying.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, nowPlaying);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                boolean isStream = ((currentItem != null) && currentItem.streamType.isLive());
                if (isStream) {
                    if (status.length() > 0) status += " ";
                    status += currentItem.url;
                }

            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                status = describeItem(playlist.getCurrentItem());
            }

            if (status.length() == 0) {
                status = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackTitleId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, status);
            startActivity(shareIntent);

            changed = true;
        }

        return (changed || super.onOptionsItemSelected(item));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered once per start and unregistered in onStop, so
        // the null checks stop duplicate registrations.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            filter.addAction("com.obviZo.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272135.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the idle state until the audio connection arrives and calls refreshPlaybackUi
        // again.
        refreshPlaybackUi();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position on each pause so onCreate and refreshPlaylistView can scroll
        // back to it.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio272135_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks the instance as going through a configuration change; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio272135_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Rotation recorded in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The seek bar is looked up again on every call because onStop drops the reference. While the
     * service plays this playlist, the bar is enabled with the track duration as its maximum, the
     * times are filled in, and 1-second progress polling starts if playback is running. Otherwise
     * every control returns to the idle "0:00" and no_track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            if ((service != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (service.isPrepared()) {
                    int duration = service.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when there is no
                    // title yet or it still shows the no_track placeholder, so an error message
                    // shown there is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }

                    String timeStr = "0:00";
                    int position = service.getCurrentPosition();
                    // A position of -1 from the service shows as 0 on the bar and "0:00" on the
                    // label.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeStr);

                    duration = service.getDuration();
                    timeStr = "0:00";
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeStr);

                    boolean playing = service.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        // Only user drags are handled. The service seeks only when it is playing
                        // this playlist, but the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(position);
                            }
                            String timeStr = TimeFormatter.format(position);
                            setCurrentTime(timeStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                boolean playing = service.isPlaying();
                updatePlayPauseButtons(playing);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URL counts as different.
     */
    private boolean isDifferentFromLast(String uri) {
        boolean different = ((uri != null) && !uri.equals(lastBadHtml));
        return different;
    }

    /**
     * Puts a playlist that has only the fixed id, the current modes and the owner into the
     * manager's static slot, then starts the EXPAND action with the four resource array ids, the
     * JSON file name and a save-after-expanding flag. The result comes back as a PLAYLIST_EXPANDED
     * broadcast, which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obviZo.Audio272135.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272135_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272135/playlist_29";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        String className = getClass().getName();
        builder.ownerName = className;
        Playlist loaded = builder.build();

        Audio272135_PlaylistManager.setLoadedPlaylist(loaded);

        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272135_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272135_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272135_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272135_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272135_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.obviZo.Audio272135.PlaylistManager.action.LOAD", null, this, Audio272135_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272135_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager's static slot is set to the current playlist before the SAVE action starts,
     * because that slot is what the save reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obviZo.Audio272135.PlaylistManager.action.SAVE", null, this, Audio272135_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272135_playlist.json");
        Audio272135_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The adapter is created once and then only handed the new playlist. A launch-requested track
     * starts only if the service is stopped, or paused on a different playlist, so a paused
     * session of this playlist is not restarted; the request is consumed either way. With no
     * service yet, the audio connection handles autoplay later.
     */
    private void refreshPlaylistView() {
        if (trackList == null) return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.obviZo.R.layout.audio_list_row_audio272135));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isLoadedBackgroundPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean paused = audioService.isPaused();
                if ((audioService.isStopped()) || (paused && !isLoadedBackgroundPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (!autoPlayFirst) {
                return;
            } else {
                boolean isLoadedBackgroundPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean paused = audioService.isPaused();
                if ((audioService.isStopped()) || (paused && !isLoadedBackgroundPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The playlist's current index is set even when playback cannot start, so the selection still
     * moves. Play is sent only when the adapter has an item at the index and a service reference
     * exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.trackList.getAdapter();
        if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // After onServiceDisconnected the audioService reference remains while serviceBound is
            // false, so the play intent is also used to bind again; the UI refresh then waits for
            // onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the one shared toast gets the new text and is
     * shown.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                 toast.setText(msg);
                 toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled and the service reference dropped so late callbacks find nothing
        // to act on; the blinker is stopped so its timer stops toggling the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * The modes live in this named preferences file, while the list position uses the activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        final Context context = this;
        SharedPreferences prefs = context.getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Because loadSavedRepeatMode supplies OFF as its default, a mode comes back whenever the
     * preferences object exists; the playlist and service fallbacks apply only when it is null.
     * getShuffleMode follows the same order with SEQUENTIAL.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadSavedRepeatMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.repeatMode;
        } else if (audioService != null) {
            mode = audioService.getRepeatMode();
        } else {
            mode = RepeatMode.OFF;
        }

        return mode;
    }

    private  ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;

        mode = loadSavedShuffleMode();
        if (mode != null) {
            return mode;
        }

        if (playlist != null) {
            mode = playlist.shuffleMode;
        } else if (audioService != null) {
            mode = audioService.getShuffleMode();
        } else {
            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name does not match a constant of the
     * enum.
     */
    private RepeatMode loadSavedRepeatMode() {
        RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        return mode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Scrolls back to the first fully visible row saved by saveListPosition, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
     * stored as 0. The playback state name and current index are stored next to it, and commit
     * writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        String playerState = playlist.playbackState.name();
                        editor.putString("playerState", playerState);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen, as decided
     * by isSamePlaylist; most play, seek and receiver paths depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        AudioService service = audioService;

        if ((service != null) && (playlist != null)) {
            if (playlist.isSamePlaylist(service.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.getLock();
                // When the service holds a different object for the same playlist, its current
                // track is found in the new list: the service's own index is kept when its item
                // still matches; otherwise the item is searched for, then its URL. For example, a
                // track at index 3 that moved to 5 is found at 5 by indexOf. If the service holds
                // another playlist, nothing changes.
                if (serviceList != playlist) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int i = serviceList.getCurrentIndex();
                    if ((i == -1) || !AudioItem.areSame(serviceList.getItem(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            i = newPlaylist.indexOf(item);
                            if (i == -1) {
                                i = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(i)) {
                        newPlaylist.setCurrentIndex(i);
                    }
                }
                // The new list takes the service's playback state so rows show the correct playing
                // or paused status.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * The activity's list is reshuffled when shuffle is turned on. The service's list is
     * reshuffled too only when its order now differs from the activity's, which is not the case
     * when both are the same object, so the two keep a matching order. The mode is persisted under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = (audioService != null ? audioService.getPlaylist() : null);
        if (service_playlist != null) {
            service_playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean shuffleNewTracks = true;
                if (playlist != null) {
                    shuffleNewTracks = !service_playlist.hasSameOrder(playlist);
                }
                if (shuffleNewTracks) {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * The mode goes to the service, the activity's playlist, the indicator and the REPEAT_MODE
     * preference, which getRepeatMode reads first; a non-empty message is also shown as a toast.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only changes the tint to the accent colour, keeping the current drawable; the other
     * modes restore the shuffle icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            final Resources res = getResources();

            switch (mode) {
                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; the active modes are tinted with the accent
     * colour and OFF with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            final Resources res = getResources();

            switch (mode) {
                case OFF:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Without a menu item yet, the request is remembered in startProgressWhenReady so
     * onCreateOptionsMenu can start it; once the item's action view is expanded, the flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean draw = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            draw = true;
        }

        startProgressWhenReady = draw;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * The pending fields are set first because the permission result and the rationale dialog
     * finish the job later. If the permission was refused before, a confirm dialog explains the
     * request before asking again; otherwise the system prompt is shown directly. If the
     * permission is already held, the sound is set at once: code 1 is ringtone, 2 notification and
     * 3 alarm.
     */
    private void ensureStoragePermissionThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The stored pendingRequestCode, not the parameter, is the request
                                // code here, so onRequestPermissionsResult maps it back to the
                                // sound type.
                                ActivityCompat.requestPermissions(Audio272135.this, new String[]{permission}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(Audio272135.this, new String[]{permission}, requestCode);
            }

        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid track, not a live
     * stream, and a phone radio for ringtones. Only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;

            if (playlist != null) {
                AudioItem track = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (track == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                } else {
                    if (track.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();

                    } else if (!hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23, WRITE_SETTINGS is granted at install, so no runtime check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        } else {
            return true;
        }
    }

    /**
     * Opens the system write-settings screen for this package with request code 50;
     * onActivityResult picks up the pending request on return, and declining or cancelling clears
     * it.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obviZo"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * A missing TelephonyManager counts as having a radio; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int nType = tm.getPhoneType();
            return (nType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            return true;
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time back to VISIBLE so a blink cannot leave it hidden; before the time view
     * exists the call does nothing.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the bar and label about once a second, rescheduling only while the service reports
     * playing, so polling ends by itself on pause or stop. A position of -1 shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                String timeStr;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect the UI is refreshed and the blinker starts if this playlist is paused. If the
     * service already holds a non-empty list for the same playlist, that object is adopted so both
     * sides share one list; if it holds none, it gets this one. Pending autoplay then runs, and
     * the indicators are synced with the stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService)((ServiceBinder) service).service.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference remains, which is why playTrack
            // checks serviceBound before refreshing.
            serviceBound = false;
        }
    };

    /**
     * Selects "audio_cache.dat" as the cache's current file and merges in "Audio272135_cache.dat",
     * then starts the reconciliation task with its activity set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder) service).service.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio272135_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio272135.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * The title comes first, followed by whichever of album, artist and year are present, in
     * parentheses: album "A", artist "B" and no year gives "Song (A, B)", and only year "1999"
     * gives "Song (1999)". Live streams get their URL appended after a space, and a track without
     * a title is described by its URL alone.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum   = ((album != null) && (album.length() > 0));
                boolean hasArtist  = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    description = item.title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = item.title;
                }

                if (item.streamType.isLive()) {
                    if (description.length() > 0) description += " ";
                    description += item.url;
                }
            } else {
                String uri = item.url;
                if ((uri != null) && (uri.length() > 0)) {
                    description = item.url;
                }
            }
        }
        // A non-empty description is wrapped in listening_to.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; back or outside
     * touches go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play or pause is visible where both exist; playback only counts as playing
     * when the service is playing this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean trulyPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trulyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton  = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trulyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this playlist. The state string is
     * parsed with valueOf, so it must name a PlaybackState constant. After any state change the
     * list is redrawn so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String status;

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                status = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    // Preparing shows the new title and resets progress. Paused starts blinking.
                    // Playing runs a full refresh, which restarts progress polling. Stopped resets
                    // progress and blanks the title unless it already shows the no_track
                    // placeholder.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            boolean hasStatus = !statusText.equals(getString(R.string.no_track));
                            if (hasStatus) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    status = TimeFormatter.format(position);
                    setCurrentTime(status);
                }

            } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder; a non-empty one is replaced by a
                // blank title if the service is stopped while a real title is shown, matching the
                // Stopped handling above.
                status = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        boolean hasStatus = (statusText != null) && (!statusText.equals(getString(R.string.no_track)));
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (hasStatus) {
                                status = "";
                            }
                        }
                    }
                }
                setTrackTitle(status);

            } else if ("com.obviZo.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both install the playlist from the manager's static slot, keeping the
     * modes stored in preferences. isBackgroundList is computed before the swap and is true when
     * the service has no list or holds this one, in which case the service gets the new object.
     * LOADED saves the result back; EXPANDED relies on the save-after-expanding extra sent with
     * the expand request and stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isBackgroundList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isBackgroundList = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio272135_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (isBackgroundList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }

            } else if ("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the track arrays are expanded instead.
                expandPlaylist();

            } else if ("com.obviZo.Audio272135.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isBackgroundList = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isBackgroundList = ((serviceList == null) || serviceList.isSamePlaylist(playlist));
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio272135_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isBackgroundList) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.obviZo.Audio272135.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus;
                playlistStatus = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has a reaction, stopping the animation; valueOf throws if
                // the status string names no PlaylistStatus constant.
                if (playlistStatus != null) {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(playlistStatus);
                    switch (statusValue) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.obviZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The task and item are cleared at once; the dialog work is posted through uiHandler so it
     * runs on the handler's thread even when the caller is on a worker thread. With live metadata,
     * the song title follows the track title after a blank line, and the stream section lists the
     * online or offline status (from a non-zero streamStatus), the listener counts and the bitrate
     * on separate lines. Artist, album and year are blanked, the scroll is reset, and dialog 2
     * replaces the progress dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    if ((info != null) && (info != TrackInfo2.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title);
                        String statusText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        String listenersText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
                        String peakText = getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        String maxText = getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        String bitrateText = getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoShoutcast = statusText + listenersText + peakText + maxText + bitrateText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist      = "";
                    trackInfoAlbum       = "";
                    trackInfoYear        = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY     = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.url);
                }
            });
        }
    }
}
