/*
 * Runs the audio playlist screen: a track list plus play, pause, seek, skip, shuffle and repeat
 * controls, with sharing, ringtone setting, cache downloads and a track-info dialog. onStart binds
 * AudioService for playback and AudioCacheService for the download cache and registers three local
 * broadcast receivers, and onStop undoes all of this. The playlist is either built straight from
 * resource arrays or produced by Audio272140_PlaylistManager, which is started with intents and
 * hands the result back through its static shared-playlist slot plus a broadcast. When the service
 * is playing this activity's playlist, the activity sends it commands and mirrors its state in the
 * controls; otherwise the controls only move the local selection. Shuffle and repeat modes are
 * stored in SharedPreferences and read from there first.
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
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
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

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Acts as the click listener for every control button and as the row click handler and
 * context-menu builder for the PlaylistAdapter it creates, so all user actions arrive at methods
 * of this class.
 */
public class Audio272140 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * One helper shared by all instances; isParentReachable delegates to it with the "material"
     * argument.
     */
    private static AndromoActivity.ParentHelper reachabilityChecker = new AndromoActivity.ParentHelper();
    private static boolean isFirstLaunch = true;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so this is true only while shared
     * storage is mounted read-write; ringtone setting is refused otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * serviceBound becomes true in onServiceConnected, and bindRequested when bindService is
     * called. Together they keep onStart and playTrackAt from issuing a second bind while one is
     * already in progress. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshes the seek bar and elapsed time once a second. It re-posts itself only while the
     * service reports it is playing, so the loop ends on pause or stop and is restarted by
     * refreshPlayerUi, which posts it again when playback is running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Audio272140.this.audioService != null) {
                if (Audio272140.this.seekBar != null) {
                    int position = Audio272140.this.audioService.getCurrentPosition();
                    // A position of -1 means the service has no position. The bar then gets -1,
                    // which SeekBar clamps to its minimum, and the text shows "0:00".
                    if (position != -1) {
                        Audio272140.this.seekBar.setProgress(position);
                        Audio272140.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio272140.this.seekBar.setProgress(position);
                        Audio272140.this.setCurrentTimeText("0:00");
                    }

                    if (Audio272140.this.audioService.isPlaying()) {
                        Audio272140.this.seekBar.postDelayed(Audio272140.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * These flags decide which context-menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before it acts on a selection.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;
    /**
     * Phase of the blink animation: the blinker shows the elapsed-time view when this is true,
     * hides it when false, and flips it on every tick.
     */
    private boolean blinkVisible = false;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private final Handler handler = new Handler();
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Starts at -1 and is filled once in onCreate from AppUtils.getAccentColor. It is later passed
     * to AppUtils.getAppName when the share text falls back to the app name.
     */
    int appThemeId = -1;
    private int displayRotation = -1;
    /**
     * Copy of the last text given to setTrackTitleText. It survives onStop clearing titleView, and
     * several places compare it with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * Request code and playlist row of a ringtone request that is waiting for a permission dialog
     * or the system settings screen. -1 means nothing is pending. Each dialog exit path,
     * onRequestPermissionsResult and onActivityResult reset both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Placeholder colours. applyThemeColors replaces both during onCreate, and again when a
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private AdViewHolder cacheBinding;

    private Playlist playlist;
    /**
     * Track to auto-play, read from the launching intent's "AutoPlayTrack" extra, where -1 means
     * none. Whichever of onServiceConnected or refreshPlaylistView first has both a playlist and a
     * service consumes it.
     */
    private int pendingAutoPlayIndex = -1;
    /**
     * Requests auto-play of track 0 when no explicit index is given. onCreate sets it to false,
     * and it is cleared wherever it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh item's action view should be expanded but the menu item did not
     * exist yet; onCreateOptionsMenu then expands it. Kept in the saved instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and kept
     * in saved state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the track resource arrays need the playlist manager to expand them, in which case
     * the playlist is loaded from or saved to Audio272140_playlist.json instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs and is also null when the
     * refresh item was removed; startProgressUpdates and stopProgressUpdates check for that.
     */
    private MenuItem refreshMenuItem;

    private int toolbarColor;

    /**
     * Content view of the track-info dialog (id 2). onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The cache reconciliation task started on each cache-service connection. onStop cancels it.
     */
    private Audio272140.CacheUpdateTask cacheUpdateTask;

    /**
     * Connection callbacks for AudioService. A connection stores the service, refreshes the
     * controls, brings the service's playlist and this activity's playlist in line, runs any
     * pending auto-play and repaints the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service and get() yields the instance. The
            // code that follows still checks audioService for null before using it.
            Audio272140.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio272140.this.serviceBound = true;
            Audio272140.this.refreshPlayerUi();

            // The blinker starts only when the service is paused on this activity's playlist. In
            // every other state the current-time view stays steady.
            if (Audio272140.this.audioService == null || !Audio272140.this.isPlayingPlaylist() || Audio272140.this.audioService.getState() != AudioService.PlaybackState.Paused) {
            } else {
                if (Audio272140.this.blinker != null) {
                    Audio272140.this.blinker.start();
                }
            }

            // Two cases adopt a list. A service with no list, or an empty one, receives this
            // activity's list. A service already holding the same playlist supplies its own
            // instance, so the activity and the service then share one object, along with its
            // current index and playback state.
            if (Audio272140.this.playlist != null && Audio272140.this.audioService != null) {
                Playlist svcPlaylist = Audio272140.this.audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    Audio272140.this.audioService.setPlaylist(Audio272140.this.playlist);
                    Audio272140.this.audioService.trackIndex = 0;
                    Audio272140.this.audioService.setAutoPlay(false);
                } else if (Audio272140.this.playlist.isSamePlaylist(svcPlaylist)) {
                    Audio272140.this.playlist = svcPlaylist;
                    Audio272140.this.audioService.trackIndex = 0;
                    Audio272140.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)Audio272140.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }

                }

                // An explicit auto-play index wins over the track-0 request. Both are cleared
                // after use so a later reconnect does not start playback again.
                if (Audio272140.this.pendingAutoPlayIndex >= 0) {
                    Audio272140.this.playTrackAt(Audio272140.this.pendingAutoPlayIndex);
                    Audio272140.this.pendingAutoPlayIndex = -1;
                    Audio272140.this.autoPlayPending = false;
                } else if (Audio272140.this.autoPlayPending) {
                    Audio272140.this.playTrackAt(0);
                    Audio272140.this.autoPlayPending = false;
                }
            }

            // Indicators are repainted after the list exchange. When preferences are unavailable
            // the resolve methods fall back to the playlist's or the service's modes, which may
            // just have changed.
            Playlist.ShuffleMode shuffleMode = Audio272140.this.resolveShuffleMode();
            Audio272140.this.updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = Audio272140.this.resolveRepeatMode();
            Audio272140.this.updateRepeatIndicator(repeatMode);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. The audioService reference is kept, so code that checks
            // audioService for null can still reach it until onDestroy sets it to null.
            Audio272140.this.serviceBound = false;
        }
    };

    /**
     * Connection callbacks for AudioCacheService. On connect the service is pointed at
     * "audio_cache.dat", the older "Audio272140_cache.dat" is merged into it and deleted, and a
     * fresh CacheUpdateTask then checks every playlist row against the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            Audio272140.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio272140.this.cacheServiceBound = true;

            Audio272140.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio272140.this.audioCacheService.mergeAndDelete("Audio272140_cache.dat");

            // Each connection creates a new task, because an AsyncTask runs only once. onStop
            // cancels the running one.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio272140.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Audio272140.this.cacheServiceBound = false;
            Audio272140.this.cacheBinding = null;
        }

    };

    /**
     * The tick toggles the visibility of the elapsed-time view to make it flash while paused.
     * stopBlinking stops the timer and forces the view back to visible, so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio272140.this.currentTimeView != null) {
                Audio272140.this.currentTimeView.setVisibility(Audio272140.this.blinkVisible?View.VISIBLE:View.INVISIBLE);
                Audio272140.this.blinkVisible = !Audio272140.this.blinkVisible;
            }

        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio272140_activity_title);
    }

    /**
     * Builds "Title (Artist, Album, Year)" with only the parts present. For example, title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". Without a title the uri is used; a null item
     * gives an empty string. A non-empty result is wrapped in the listening_to resource.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the fields present go inside the parentheses, joined by ", ". For example,
                // album "B" and year "2001" with no artist give "Song (B, 2001)". When none of the
                // three is present, no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                // The item's url is appended after a space only when the item says its url may be
                // shared. This happens only in the branch with a title.
                if (item.shouldShareUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }

        // An empty result stays empty instead of being wrapped, so the share paths can detect it
        // and substitute the app name.
        String message = nowPlaying.length() == 0 ? "" : this.getString(R.string.listening_to, nowPlaying);
        return message;
    }

    /**
     * Applies a shuffle mode to both the activity's list and the service's list, repaints the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if there is one. The
     * activity's list is reshuffled whenever SHUFFLE is chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;
        if (this.audioService != null) {
            svcPlaylist = this.audioService.getPlaylist();
        }

        // The service's list is reshuffled only when its order differs from the activity's list,
        // or when the activity has no list. Two lists that already match keep the order that was
        // just produced.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !svcPlaylist.hasSameOrder(this.playlist))) {
                svcPlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // commit writes synchronously, so the next resolveShuffleMode call, which reads these
        // preferences first, already sees the new mode.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options-menu paths pass null here so the change happens without a toast; the button path
        // passes a confirmation message.
        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    /**
     * Sets the repeat mode on the service and on the activity's list, repaints the indicator, and
     * stores the mode under REPEAT_MODE, where resolveRepeatMode reads it first.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusMessage != null && statusMessage.length() > 0) {
            this.showToast(statusMessage);
        }

    }

    /**
     * Maps ringtone types 1, 2 and 4 to their localized names for error toasts. Type 3 and any
     * other value throw IllegalArgumentException. Callers reach this only through
     * setRingtoneFromTrack, which receives 1, 2 or 4.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;
        switch(type) {
            case 1:
                name = this.getString(R.string.ringtone);
                break;
            case 2:
                name = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                name = this.getString(R.string.alarm_sound);
        }

        return name;
    }

    /**
     * On API 23 and later this asks Settings.System.canWrite. On earlier versions it returns true
     * without checking.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * First step for a ringtone request when the app may not write system settings. It records the
     * request, then asks the user whether to open the system screen. OK starts the
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
     * picks up from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;

        String title = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Any other
                    // button, like a cancel, discards the pending request.
                    case -2:
                        Audio272140.this.pendingRequestCode = -1;
                        Audio272140.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.obviZo"));
                        Audio272140.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio272140.this.pendingRequestCode = -1;
                        Audio272140.this.pendingTrackIndex = -1;
                }
            }
        };
        // A cancel with back or an outside touch also discards the pending request, so no stale
        // pair is left for onActivityResult.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio272140.this.pendingRequestCode = -1;
                Audio272140.this.pendingTrackIndex = -1;
            }
        };

        this.showPermissionDialog(title, listener, cancelListener);
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything other than
     * 0 (TelephonyManager.PHONE_TYPE_NONE). The ringtone menu entry and ringtone type 1 are both
     * gated on this result.
     */
    private boolean isWifiOnly() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != 0;
    }

    /**
     * Second step for a ringtone request: it makes sure external storage may be written. When
     * permission is already granted the request runs at once. When the system wants a rationale, a
     * dialog comes first. Otherwise the permission is requested directly, with the ringtone type
     * as the request code, so onRequestPermissionsResult can tell the three kinds apart.
     */
    private void requestRingtonePermission(final int ringtoneType, int trackIndex) {
        this.pendingRequestCode = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch is taken when the permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String title = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case -2:
                                Audio272140.this.pendingRequestCode = -1;
                                Audio272140.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The request code is read when the button is clicked, not when
                                // the dialog is built. It matches ringtoneType unless another
                                // request overwrote the pending fields in between.
                                ActivityCompat.requestPermissions(Audio272140.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio272140.this.pendingRequestCode);
                                break;
                            default:
                                Audio272140.this.pendingRequestCode = -1;
                                Audio272140.this.pendingTrackIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio272140.this.pendingRequestCode = -1;
                        Audio272140.this.pendingTrackIndex = -1;
                    }
                };
                this.showPermissionDialog(title, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Request code 3 (alarm) becomes ringtone type 4 here, the value getRingtoneTypeName
            // and the ringtone service receive. Codes 1 and 2 pass through unchanged.
            switch(ringtoneType) {
                case 1:
                    this.setRingtoneFromTrack(trackIndex, 1);
                    break;
                case 2:
                    this.setRingtoneFromTrack(trackIndex, 2);
                    break;
                case 3:
                    this.setRingtoneFromTrack(trackIndex, 4);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The separate
     * cancel listener covers dismissals that don't press a button.
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * SEQUENTIAL, and any unknown mode, resets the icon and paints it with the inactive colour.
     * SHUFFLE only recolours with the active colour and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            Resources res = this.getResources();
            switch(mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.activeColor, Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, Mode.SRC_IN);
            }

        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour. ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            Resources res = this.getResources();
            switch(mode) {
                case OFF:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(primaryColor);
                    repeatIcon.setColorFilter(this.activeColor, Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, Mode.SRC_IN);
            }

        }
    }

    /**
     * Asks SetRingtoneService to install a playlist track as ringtone (1), notification sound (2)
     * or alarm (4). Each precondition failure shows its own toast in this order: storage not
     * mounted, no playlist, no item at that index, item is a live stream, then a ringtone
     * requested while isWifiOnly is false.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so live items are refused for every
                    // type.
                    if (!item.streamType.isLive()) {
                        // Only ringtone type 1 depends on isWifiOnly; notification and alarm
                        // sounds go ahead regardless.
                        if (this.isWifiOnly() || ringtoneType != 1) {
                            // The service receives the item, the playlist folder and the type. Its
                            // outcome comes back as a RINGTONE_SET or ERROR local broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the playlist manager to write the current playlist to Audio272140_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obviZo.Audio272140.PlaylistManager.action.SAVE", null, this, Audio272140_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272140_playlist.json");
        // The playlist travels through the manager's static shared slot instead of the intent, so
        // it must be placed there before startService.
        Audio272140_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Scrolls the list to the first-visible row stored by saveListPosition, or to row 0 when
     * nothing is stored. The value lives in this activity's private preferences (mode 0 is
     * MODE_PRIVATE).
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int firstVisibleItemIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisibleItemIndex);
            }
        }
    }

    /**
     * Called from onPause and before a refresh so the scroll position survives a restart. It also
     * stores the playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, like
            // an empty list; 0 is stored instead.
            if (firstVisibleItemIndex == -1) {
                firstVisibleItemIndex = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItemIndex);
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
     * Rebuilds the whole control strip from the service's state. The seek bar is looked up again
     * on each call because onStop clears the cached reference.
     */
    private void refreshPlayerUi() {
        // Every control update in this method depends on the seek bar: when it is missing from the
        // layout, nothing at all is updated.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is rewritten only when no title view is cached, no status is
                    // recorded, or the status is the no_track placeholder. playTrackAt clears
                    // titleView for this reason, so a new track always gets its title, while an
                    // error message in the title is kept across plain refreshes.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitleText(this.audioService.getNowPlayingText());
                    }

                    // Times are formatted by TimeFormatter. A position or duration of -1 means
                    // unknown and shows as "0:00"; for example, a stream with duration -1 shows
                    // "0:00" as total time.
                    String currentTime = "0:00";
                    int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTimeText(currentTime);
                    String totalTime = "0:00";
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }

                    this.setTotalTimeText(totalTime);
                    // Starts the once-a-second updater only during playback. If it is already
                    // scheduled, a second copy is posted as well.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. It forwards only changes made by the
                // user and seeks only when the service is playing this activity's list; otherwise
                // a drag just moves the time text.
                this.seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser && Audio272140.this.audioService != null) {
                            if (Audio272140.this.isPlayingPlaylist()) {
                                Audio272140.this.audioService.seekTo(position);
                            }

                            String positionText = TimeFormatter.format(position);
                            Audio272140.this.setCurrentTimeText(positionText);
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = this.audioService.isPlaying();
                this.updatePlayPauseButtons(isPlaying);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitleText(this.getString(R.string.no_track));
                this.stopBlinking();
                android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * The single test for "the service is playing our list": the service and playlist both exist
     * and isSamePlaylist matches them. Commands go to the service only when this is true.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Expands the refresh item's action view as a busy indicator. When the menu is not built yet,
     * the request is stored in progressWhenReady and onCreateOptionsMenu carries it out later.
     */
    private void startProgressUpdates() {
        boolean pending = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }

        this.progressWhenReady = pending;
    }

    /**
     * Collapses the refresh action view and drops any stored request. It is called when expansion
     * finishes or fails, and from onStop.
     */
    private void stopProgressUpdates() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when the caller says
     * playing and the service's list is ours. The buttons are looked up lazily because they may
     * not exist yet at the first call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Paints the player controls with the active colour and the shuffle and repeat indicators with
     * the inactive colour. The argument -1 means no explicit colour: the toolbar theme's primary
     * text colour is then used if the theme attribute is set, and the current activeColor is kept
     * if not.
     */
    private void applyThemeColors(int highlightColor) {
        if (highlightColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.activeColor = highlightColor;
            }
        } else {
            this.activeColor = highlightColor;
        }

        // The inactive colour starts equal to the active one. With a toolbar theme it becomes the
        // theme's secondary colour derived from activeColor.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Each view is looked up and checked for null because the layout loaded from the view stub
        // may lack any of them.
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.activeColor, Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }

    }

    /**
     * statusText is updated even when the title view is missing, so comparisons with no_track and
     * the saved instance state still see the latest text.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }

    }

    /**
     * The view is cached on first use; onStop and playTrackAt do not clear this one, unlike
     * titleView.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Puts the bar at 0 and the elapsed time at "0:00" and leaves the total time alone. Used when
     * the service reports Stopped.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * One Toast object is reused, so quick successive messages replace the text of the one on
     * screen instead of queueing up. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Builds the event name by lower-casing "Audio" and appending "_event", which gives
     * "audio_event".
     */
    private static String broadcastPlaybackChanged() {
        String broadcastAction = "Audio".toLowerCase() + "_event";
        return broadcastAction;
    }

    /**
     * Starts playback of a playlist row through the service.
     */
    private void playTrackAt(int index) {
        // The selection moves on the activity's list even when playback cannot start below, so the
        // list still shows the chosen row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, not the playlist. With no adapter or no item at that
        // position, nothing else happens.
        android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(index);
        }

        if (item == null) {
        } else {
            // All playback work needs an existing service object. When it is missing, only the
            // selection moves.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.trackIndex = 0;
                this.audioService.setAutoPlay(false);

                // The play action is sent through startService with the row index, so playback
                // keeps going after this activity unbinds.
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                this.startService(playIntent);

                // Clearing the cached title view makes refreshPlayerUi rewrite the title for the
                // new track.
                this.titleView = null;
                // This covers a service object that is still held after a disconnect. The bind
                // reuses the play intent, and onServiceConnected then refreshes the UI.
                if (!this.serviceBound) {
                    this.bindRequested = true;
                    this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlayerUi();
                }
            }

        }
    }

    /**
     * Asks the playlist manager to build the playlist from the track resource arrays and to save
     * it afterwards. It starts the refresh busy indicator, which the PLAYLIST_EXPANDED broadcast
     * or an ERROR_EXPANDING status later stops.
     */
    private void openPlaylistManager() {
        Intent intent = new Intent("com.obviZo.Audio272140.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio272140_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The shell list carries only the id, source, modes and owner name. It reaches the manager
        // through the shared slot, and the track data goes by resource ids in the intent extras.
        builder.id = "Audio272140/playlist_30";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.resolveShuffleMode();
        builder.repeatMode = this.resolveRepeatMode();
        builder.ownerName = this.getClass().getName();
        Playlist smPlaylist = builder.build();
        Audio272140_PlaylistManager.setSharedPlaylist(smPlaylist);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272140_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272140_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272140_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272140_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272140_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startProgressUpdates();
    }

    /**
     * Acts only once the elapsed-time view is cached. After stopping the timer it forces the view
     * visible, because the timer may have been stopped during a hidden phase.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Asks the playlist manager to read the saved playlist file, passing the given value as
     * MAX_AGE_MILLISECS. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * leads to openPlaylistManager.
     */
    private void requestPlaylistLoad(long minimum) {
        Intent loadIntent = new Intent("com.obviZo.Audio272140.PlaylistManager.action.LOAD", null, this, Audio272140_PlaylistManager.class);
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272140_playlist.json");
        loadIntent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", minimum);
        this.startService(loadIntent);
    }

    /**
     * Shows the current playlist in the list, restores the scroll position and then runs any
     * pending auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
        } else {
            // The adapter is created once, with this activity as context, row click listener and
            // context-menu creator. Later calls only swap its playlist.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272140);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            this.restoreListPosition();
            // Without a service, the auto-play requests stay pending and onServiceConnected runs
            // them.
            if (this.playlist != null && this.audioService != null) {
                boolean isSame;
                if (this.pendingAutoPlayIndex >= 0) {
                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Auto-play starts only if the service is stopped, or paused on a different
                    // playlist. For example, with pending index 2 and the service paused on this
                    // same list, nothing plays, so the user's paused position is kept.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(this.pendingAutoPlayIndex);
                    }

                    // The pending index is cleared whether or not playback started, so a later
                    // refresh won't try it again.
                    this.pendingAutoPlayIndex = -1;
                } else if (this.autoPlayPending) {
                    isSame = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isSame) {
                        this.playTrackAt(0);
                    }
                } else {
                    // Nothing was pending, so the reset of autoPlayPending below is skipped.
                    return;
                }

                this.autoPlayPending = false;
            }

        }
    }

    /**
     * True when a url is given and differs from the last recorded one. The track-info path uses it
     * to decide whether to fetch a stream's status page.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastFetchedHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service reports exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected when it is in the list.
    private void reconcileWithService(Playlist newList) {
        if (this.audioService != null && newList != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                // The lock is taken through a static call on Playlist before any of the lists
                // below are read or changed.
                Playlist.getLock();
                // When the service list already is the activity's current list, no index
                // search is needed, and only the playback state is copied below.
                if (svcPlaylist != this.playlist) {
                    // If the service holds a different playlist, the method returns before
                    // setPlaylist, and the service keeps playing its own list.
                    if (!svcPlaylist.isSamePlaylist(newList)) {
                        return;
                    }

                    // The stored index is kept while it points at the item the service is playing.
                    // Otherwise that item is searched for in the new list, first as an item and
                    // then by url. For example, if the service plays url U, held at index 3 of the
                    // old list and at index 5 of the new one, the new list's current index becomes
                    // 5.
                    int currentIndex = svcPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem svcCurrentItem = this.audioService.getCurrentItem();
                        if (svcCurrentItem != null) {
                            currentIndex = newList.indexOf(svcCurrentItem);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOf(svcCurrentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // A missing item (index -1) leaves the new list's current index as it was.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so list rows show the real
                // player state.
                newList.playbackState = this.audioService.getState();
            }

            // Also reached when the service had no playlist: the new list is handed over directly.
            this.audioService.setPlaylist(newList);
            this.audioService.trackIndex = 0;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Decided by the shared static helper, with the "material" string as its second argument.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio272140.reachabilityChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Dispatches the control-strip buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play always gives the service this activity's list first, so the play
                    // command applies to the list shown on screen.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.trackIndex = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current index, or at 0 when there is no
                    // playlist.
                    int startIndex = 0;
                    if (this.playlist != null) {
                        startIndex = this.playlist.getCurrentIndex();
                    }

                    playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", startIndex);
                    playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);
                    broadcastPlaybackChanged();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // only the local selection moves and the list is redrawn, and without a playlist a
                // toast is shown.
                if (this.isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. Anything other than SEQUENTIAL counts as
                // on and is switched off.
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast for each step.
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    /**
     * Row taps start playback of that row. Negative positions, like RecyclerView's NO_POSITION
     * (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
        } else {
            this.playTrackAt(position);
            broadcastPlaybackChanged();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives the storage permission result for a ringtone request. The request codes are the
     * values requestRingtonePermission used: 1 ringtone, 2 notification sound, 3 alarm.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // An empty results array means the request was interrupted, and nothing is done; 0
                // means granted.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 2);
                }
                break;
            // As in requestRingtonePermission, code 3 becomes ringtone type 4.
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtoneFromTrack(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including codes passed on to super.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. resultCode is not consulted; the
     * grant is read again through canWriteSettings.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestRingtonePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        // super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved dialog and title state,
     * reads the auto-play extra and then gets the playlist ready: from the playlist manager, or
     * built directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio272140_activity_title);
        // The controls live in a ViewStub that is inflated here. The buttons are looked up only
        // after this, because they don't exist before inflation.
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list view is required: it is used without a null check, here and in several later
        // methods.
        this.recyclerView = (android.support.v7.widget.RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appThemeId == -1) {
            this.appThemeId = AppUtils.getAccentColor(this);
        }

        boolean showingTrackInfo = false;
        // Restores the track-info dialog data, the title text and the menu flags. A fetch that was
        // still running counts as the dialog showing, for the playlist load below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitleText(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra sets pendingAutoPlayIndex, with -1 when absent.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.pendingAutoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // When the manager is already loading, the playlist will arrive by broadcast, so no new
        // request is made.
        if (!Audio272140_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded from the saved file. The max age is 0 when the
            // track-info dialog was showing or being fetched, and otherwise 86 400 000 ms, which
            // is 24 hours.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272140_track_types, R.array.Audio272140_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long minimum = 0L;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    minimum = 86400000L;
                }

                this.requestPlaylistLoad(minimum);
            } else {
                // A non-expandable playlist is built directly from the four track resource arrays,
                // with the saved modes, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio272140/playlist_30";
                builder = builder.addTracks(this, R.array.Audio272140_track_files, R.array.Audio272140_track_titles, R.array.Audio272140_track_descriptions, R.array.Audio272140_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.resolveShuffleMode();
                builder.repeatMode = this.resolveRepeatMode();
                builder.ownerName = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // After a restart, the saved bundle already holds the two flags. Only a fresh start
            // computes them again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272140_track_types, R.array.Audio272140_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion already running gets its busy indicator back.
            if (Audio272140_PlaylistManager.isExpanding(this)) {
                this.startProgressUpdates();
            }
        }

        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the theme-derived colour. onToolbarSwatchReady may replace
        // it later.
        int highlightColor = -1;
        this.applyThemeColors(highlightColor);
    }

    /**
     * A toolbar colour of -1 means no swatch, and the controls background stays as is. The title
     * colour goes through applyThemeColors, where -1 again selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleRgb) {
        if (rgb != -1) {
            this.toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(titleRgb);
    }

    /**
     * Binds both services and registers the three local receivers, then refreshes the controls.
     * onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Stored in a field on every start.
        this.streamType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // The audio service is bound with a START action intent so it is created if needed.
        // bindRequested blocks a second bind until onStop resets it.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag records bindService's return value first, so a failed bind leaves it false and
        // the bind is tried again at the next start. onServiceConnected sets it true once more.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // each one and sets it back to null, so registration happens once per start.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obviZo.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obviZo.Audio272140.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Covers the case where the service is already connected and no connection callback will
        // come.
        this.refreshPlayerUi();
    }

    /**
     * When coming back to an expandable playlist, the manager's status decides what happens. A
     * list left EXPANDED is expanded again, and a SAVED list is reloaded unless the file is older
     * than 24 hours. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio272140_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.openPlaylistManager();
            } else if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }

        }
    }

    /**
     * Writes the keys that onCreate reads back, including the odd "LastBad7Html" key used for
     * lastFetchedHtml.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastFetchedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing. Otherwise the
        // last stored offset is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the expandable playlist, stops the cache task, unbinds both services, unregisters the
     * receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving, so two writes of the same file
        // are not queued.
        if (this.playlistExpandable) {
            if (!Audio272140_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        // Cancelling with interruption stops the row loop in doInBackground, which checks
        // isCancelled before each row.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // bindRequested is reset along with serviceBound, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // The title view and seek bar are looked up again later. Clearing them makes the next
        // refreshPlayerUi force a fresh title.
        this.titleView = null;
        this.seekBar = null;
        this.stopProgressUpdates();
    }

    /**
     * Cancels any running track-info fetch, drops references and stops the blinker before the
     * activity goes away.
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

    /**
     * Builds the options menu. The share item is shown on the bar or removed. The refresh item is
     * kept only when needRefreshAction is set, and a stored busy-indicator request is carried out
     * on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is stored here for startProgressUpdates and set to null when the item is
        // removed.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startProgressUpdates();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles menu commands. Items left unmatched, including the two shuffle items, are also
     * passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean matched = false;
        switch(item.getItemId()) {
            // This entry always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                matched = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // selection falls through to super.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    matched = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    matched = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    matched = true;
                }
                break;
            // The scroll position is saved before expanding, so the list can return to the same
            // place when the new list arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.openPlaylistManager();
                broadcastPlaybackChanged();
                this.getActivityTitleForAnalytics();
                matched = true;
                break;
            // The shuffle entries change the mode silently and leave matched false.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Builds the share text. With a prepared service it uses the service's now-playing
            // text, skipping the no_track placeholder, plus the current item's url when the item
            // allows sharing it.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShareUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + item2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // With nothing to describe, the text becomes listening_to with the app name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appThemeId));
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(shareIntent);
                matched = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                matched = true;
                break;
            default:
                break;
        }

        return matched || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the modes the toggle buttons would use, so both
     * controls agree.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = this.resolveShuffleMode();
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = this.resolveRepeatMode();
                // Defaults to the OFF entry; only ONE_TRACK and ALL_TRACKS pick another one.
                int id = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position on every pause, so the position is stored before the activity can
     * be stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Marks that the activity is being retained across a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the row
     * index, which onContextItemSelected reads back. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the track-info dialog. The adapter then adds the track-specific
                // entries for this row.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, index);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both allowRingtone and isWifiOnly, matching the check
            // setRingtoneFromTrack makes for type 1.
            if (this.allowRingtone && this.isWifiOnly()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.allowNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.allowAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.allowShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Modes are stored in a shared file named "com.obviZo.AudioActivity" (mode 0, private), so
     * every activity that uses the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.obviZo.AudioActivity", 0);
        return prefs;
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL. It returns null only when the
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        return mode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
     * used only when the preferences can't be read.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = this.loadSavedShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as resolveShuffleMode: stored preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = this.loadSavedRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Carries out a row's context-menu action. The row index comes from the item id and the action
     * from the group id.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        int index = item.getItemId();
        // An item id of -1 is not one of the row entries built here, so it goes straight to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            boolean handled = true;
            int groupId = item.getGroupId();
            switch(groupId) {
                // Groups 1 to 3 start the permission chain: the write-settings check first, then
                // the storage permission, then the ringtone service.
                case 1:
                    if (this.allowRingtone) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.allowNotificationSound) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.allowAlarmSound) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Builds share text for the chosen row, or the app-name fallback when it is empty,
                // and opens the system share sheet.
                case 4:
                    if (this.allowShare) {
                        if (this.playlist != null) {
                            AudioItem item2 = this.playlist.getItem(index);
                            if (item2 != null) {
                                String nowPlaying = this.buildNowPlayingText(item2);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appThemeId));
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                                intent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the row as pendingItem and shows the progress dialog (id 3).
                // onPrepareDialog then starts the matching info fetch.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.pendingItem = item2;
                            this.showDialog(3);
                        }
                    }
                    break;
                // For a remote, non-live row this downloads the file and plays it once the
                // download ends. The play intent is wrapped in a PendingIntent and given to the
                // cache service to fire later.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null && item2.isRemote() && !item2.streamType.isLive()) {
                            // The PendingIntent for the play command gets its own fresh request
                            // code, like the one for the load intent below.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String pathForCompletion = item2.title;
                            Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272140_PlaylistManager.getActionPrefix());
                            if (pathForCompletion != null && !pathForCompletion.isEmpty()) {
                                playIntent.putExtra("com.obviZo.extra.TITLE", pathForCompletion);
                            }

                            // This intent asks the playlist manager to reload the saved playlist
                            // file; it rides inside the play intent as a PendingIntent.
                            Intent loadIntent = Audio272140_PlaylistManager.createLoadIntent(this, "Audio272140_playlist.json");
                            // PendingIntents that match by request code and Intent.filterEquals
                            // are handed back with their old extras. Each one here therefore draws
                            // its request code from RequestCodes.next() rather than using a
                            // constant.
                            PendingIntent load = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", load);
                            // PendingIntent.getService with flags 0 may still return null; a toast
                            // then reports that the audio service can't be started.
                            PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlay != null) {
                                // When the cache service is not bound, the same download is
                                // started through a DOWNLOAD intent that carries the same url and
                                // auto-play PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(item2.url, false, true, autoPlay);
                                } else {
                                    Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.obviZo.extra.FROM_URI", item2.url);
                                    cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoPlay);
                                    this.startService(cacheIntent);
                                }

                                broadcastPlaybackChanged();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads a remote, non-live row without playing it, either directly or through
                // a DOWNLOAD intent with AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 == null || !item2.isRemote() || item2.streamType.isLive()) {
                            break;
                        }

                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadIfAbsent(item2.url);
                        } else {
                            Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.obviZo.extra.FROM_URI", item2.url);
                            cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service. Without one, the selection
                // does nothing.
                case 13:
                    if (this.playlist == null) {
                        break;
                    }

                    if (this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(index);
                        if (item2 != null) {
                            this.audioCacheService.cancelDownload(item2.url);
                        }
                    }
                    break;
                // Both groups play the row, exactly like a row tap.
                case 14:
                case 15:
                    this.playTrackAt(index);
                    broadcastPlaybackChanged();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service is playing this list and the row is its current
                // track. A pause from any other row is ignored.
                case 16:
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }

                    boolean isSamePlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isValid = false;
                    isValid = isSamePlaying && this.playlist.isCurrentIndex(index);
                    if (!isSamePlaying || !isValid) {
                        break;
                    }

                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                // Stops under the same condition as the pause entry: this list is playing and the
                // row is its current track.
                case 17:
                    if (this.audioService == null || this.playlist == null) {
                        break;
                    }

                    boolean isSamePlaying1 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    boolean isValid1 = false;
                    isValid1 = isSamePlaying1 && this.playlist.isCurrentIndex(index);
                    if (!isSamePlaying1 || !isValid1) {
                        break;
                    }

                    this.audioService.trackIndex = 0;
                    this.audioService.setAutoPlay(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                // Rewinds a row. For the current track of the list the service is playing, it
                // seeks the player to 0 and also resets the cache's stored progress. For any other
                // row, only the cache progress is reset, which needs a bound cache service.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean listChanged = false;
                        boolean boundSelected = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            boundSelected = true;
                        }

                        if (boundSelected) {
                            this.audioService.trackIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getUrl(index), 0);
                            }

                            listChanged = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(index), 0);
                            listChanged = true;
                        }

                        if (listChanged) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes a row's cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (this.playlist == null) {
                        break;
                    }

                    AudioItem item2 = this.playlist.getItem(index);
                    if (item2 == null) {
                        break;
                    }

                    if (this.audioCacheService != null) {
                        this.audioCacheService.deleteCached(item2.url);
                    } else {
                        Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.obviZo.extra.FROM_URI", item2.url);
                        this.startService(cacheIntent);
                    }
                    break;
                // Groups not listed here belong to super, and its result becomes the return value.
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }

            return handled;
        }
    }

    /**
     * Builds the two managed dialogs: 2, the track-info dialog, and 3, the indeterminate "getting
     * track info" progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in a field because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll offset.
            this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            dialog = builder.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    Audio272140.this.showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio272140.this.showingTrackInfo = false;
                }
            }).create();
            break;
        }
        // The dialog is cancelable. Cancelling stops the fetch, and removeDialog discards the
        // instance so the next show builds a fresh one.
        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Once a result has arrived, showTrackInfoFor has already set pendingTask to
                    // null, so a late cancel does nothing.
                    if (Audio272140.this.pendingTask != null) {
                        Audio272140.this.pendingTask.cancel(true);
                        Audio272140.this.pendingTask = null;
                        Audio272140.this.pendingItem = null;
                        Audio272140.this.removeDialog(3);
                    }
                }

            });
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills the info view from the trackInfo fields. For dialog 3 it starts the
     * fetch for pendingItem, so each show of dialog 3 starts a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView valueView;
        View headingView;
        View lineView;
        // The info view is filled only while showingTrackInfo is set and the view has been built.
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                    if (valueView != null) {
                        String str = this.trackInfoTitle;
                        // An empty title shows the track_has_no_title string. The sections below
                        // are hidden as a whole (heading, divider and value) when their text is
                        // empty.
                        if (str == null || str.length() <= 0) {
                            str = this.getString(R.string.track_has_no_title);
                        }

                        valueView.setText(str);
                    }

                    headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                    lineView = this.trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.album_heading);
                    lineView = this.trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.year_heading);
                    lineView = this.trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    headingView = this.trackInfoView.findViewById(R.id.description_heading);
                    lineView = this.trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(this.trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);
                            // The scroll is restored by a posted runnable because the description
                            // text has not been laid out yet. An immediate scrollTo would be
                            // limited by the old content height.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio272140.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item type: live streams go to MetadataTask2, asset files to
            // AssetInfoTask, and other items to MetadataTask.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.streamType.isLive()) {
                    // lastFetchedHtml holds the uri of the last stream whose status page could
                    // not be read. Asking again for that same stream skips the network and shows
                    // the dialog with TrackInfo2.empty().
                    if (this.isNewHtml(item.url)) {
                        // The fetch's callbacks object is built from this activity and the item,
                        // and the task is stored so a cancel can stop it.
                        this.pendingItem = item;
                        Audio272140$16 callbacks = new Audio272140$16(this, item);
                        MetadataTask2 task = new MetadataTask2(callbacks);
                        this.pendingTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        this.showTrackInfoFor(item, TrackInfo2.empty());
                    }
                } else {
                    this.pendingItem = item;
                    Audio272140$17 itemCallbacks = new Audio272140$17(this, item);
                    // Asset items are opened through AssetManager.openFd, with the playlist folder
                    // put in front. For example, folder "music" and url "a.mp3" open
                    // "music/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(itemCallbacks);
                        this.pendingTask = task;

                        try {
                            String textUri = item.url;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                textUri = folder + "/" + textUri;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(textUri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio272140$18(this, item));
                            }
                        }
                    } else {
                        MetadataTask task = new MetadataTask(itemCallbacks);
                        this.pendingTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else if (this.handler != null) {
                // Dialog 3 was shown without a pending item, which can happen when it is shown
                // again after a restart. A toast says that no metadata could be read.
                this.handler.post(new Audio272140.ShowMetadataAlert(this));
            }
        }

    }

    /**
     * Copies a fetch result into the trackInfo fields that onPrepareDialog shows. Artist, album
     * and year are always cleared, and the description comes from the item.
     */
    private void showTrackInfo(AudioItem theItem, TrackInfo2 info) {
        String shoutcastInfo = "";
        // The shared empty result is recognised by identity. It and null both give just the item's
        // title and an empty status section.
        if (info != null && info != TrackInfo2.empty()) {
            String lineSep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = theItem.title + lineSep + lineSep + info.getSongTitle();
            } else {
                this.trackInfoTitle = theItem.title;
            }

            // A streamStatus of 0 selects the offline string and any other value the online one.
            // The status section then lists listeners, peak, maximum and bitrate, one per line.
            int stringId = info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online;
            String statusText = this.getString(stringId);
            shoutcastInfo = statusText + lineSep + this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + lineSep + this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + lineSep + this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + lineSep + this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
        } else {
            this.trackInfoTitle = theItem.title;
        }

        this.trackInfoShoutcast = shoutcastInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = theItem.description;
    }

    /**
     * Called with a finished fetch result. It clears the pending fetch at once, then does the
     * dialog swap on the activity's handler.
     */
    void showTrackInfoFor(final AudioItem theItem, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // On the handler the progress dialog is removed, the fields are filled, the scroll
            // offset is reset to the top, and only then is the info dialog shown, so
            // onPrepareDialog reads the new data.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio272140.this.removeDialog(3);
                    Audio272140.this.showTrackInfo(theItem, info);
                    Audio272140.this.trackInfoScrollY = 0;
                    Audio272140.this.showingTrackInfo = true;
                    Audio272140.this.showDialog(2);
                    Audio272140.this.isNewHtml(theItem.url);
                }
            });
        }

    }

    /**
     * Track-info state shared by the dialog methods and the callbacks. Most of it is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingItem;
    /**
     * Volatile, so a write from another thread is seen here without locking.
     */
    volatile String lastFetchedHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obviZo.SetRingtoneService.ERROR".equals(action)) {
            }

        }
    }

    /**
     * Handles playlist-manager results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the busy indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying = false;
            Playlist.RepeatMode repeat;
            Playlist.ShuffleMode shuffle;
            Playlist newList;
            if ("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist field is replaced. It is true when the service
                // exists and either has no list or holds a list that is the same playlist as the
                // old one.
                isPlaying = Audio272140.this.audioService != null && (Audio272140.this.audioService.getPlaylist() == null || Audio272140.this.audioService.getPlaylist().isSamePlaylist(Audio272140.this.playlist));
                repeat = Audio272140.this.resolveRepeatMode();
                shuffle = Audio272140.this.resolveShuffleMode();
                newList = Audio272140_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    Audio272140.this.playlist = newList;
                    Audio272140.this.playlist.repeatMode = repeat;
                    Audio272140.this.playlist.shuffleMode = shuffle;
                    Audio272140.this.reconcileWithService(Audio272140.this.playlist);
                    Audio272140.this.refreshPlaylistView();
                    Audio272140.this.updateShuffleIndicator(Audio272140.this.resolveShuffleMode());
                    Audio272140.this.updateRepeatIndicator(Audio272140.this.resolveRepeatMode());
                    // Only the load path saves here. The expand request already asked the manager
                    // to save after expanding.
                    Audio272140.this.savePlaylist();
                    // A service that was playing the old version of this playlist is switched to
                    // the new instance.
                    if (isPlaying) {
                        Audio272140.this.audioService.setPlaylist(Audio272140.this.playlist);
                        Audio272140.this.audioService.trackIndex = 0;
                    }

                    Audio272140.this.refreshPlayerUi();
                    // Paused playback of this list gets the blinking time back after the refresh.
                    if (Audio272140.this.audioService != null && Audio272140.this.isPlayingPlaylist() && Audio272140.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio272140.this.blinker != null) {
                            Audio272140.this.blinker.start();
                        }
                    }
                }
            } else if ("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is built by expansion instead.
                Audio272140.this.openPlaylistManager();
            } else if ("com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the load path, except that nothing is saved. The busy
                // indicator stops whether or not a list arrived.
                isPlaying = Audio272140.this.audioService != null && (Audio272140.this.audioService.getPlaylist() == null || Audio272140.this.audioService.getPlaylist().isSamePlaylist(Audio272140.this.playlist));
                repeat = Audio272140.this.resolveRepeatMode();
                shuffle = Audio272140.this.resolveShuffleMode();
                newList = Audio272140_PlaylistManager.getSharedPlaylist();
                if (newList != null) {
                    Audio272140.this.playlist = newList;
                    Audio272140.this.playlist.repeatMode = repeat;
                    Audio272140.this.playlist.shuffleMode = shuffle;
                    Audio272140.this.reconcileWithService(Audio272140.this.playlist);
                    Audio272140.this.refreshPlaylistView();
                    Audio272140.this.updateShuffleIndicator(Audio272140.this.resolveShuffleMode());
                    Audio272140.this.updateRepeatIndicator(Audio272140.this.resolveRepeatMode());
                    if (isPlaying) {
                        Audio272140.this.audioService.setPlaylist(Audio272140.this.playlist);
                        Audio272140.this.audioService.trackIndex = 0;
                    }
                }

                Audio272140.this.stopProgressUpdates();
            } else if (!"com.obviZo.Audio272140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.obviZo.Audio272140.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        // valueOf throws IllegalArgumentException for an unknown status name. Only
                        // ERROR_EXPANDING has an effect.
                        PlaylistStatus value = PlaylistStatus.valueOf(status);
                        switch(value) {
                            case ERROR_EXPANDING:
                                Audio272140.this.stopProgressUpdates();
                                break;
                            default:
                                break;
                        }
                    }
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
     * Mirrors AudioService broadcasts in the controls, and only while the service is playing this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio272140.this.isPlayingPlaylist()) {
            } else {
                if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
                    String theState = intent.getStringExtra("com.obviZo.extra.STATE");
                    intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra makes valueOf throw a NullPointerException, and an
                    // unknown name makes it throw IllegalArgumentException.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(theState);
                    switch(state) {
                        // Preparing already shows the pause button and the new title, and resets
                        // the bar and time to zero.
                        case Preparing:
                            if (Audio272140.this.audioService != null) {
                                Audio272140.this.setTrackTitleText(Audio272140.this.audioService.getNowPlayingText());
                            }

                            Audio272140.this.updatePlayPauseButtons(true);
                            Audio272140.this.stopBlinking();
                            if (Audio272140.this.seekBar != null) {
                                Audio272140.this.seekBar.setProgress(0);
                            }

                            Audio272140.this.setCurrentTimeText("0:00");
                            break;
                        // On Stopped the title is blanked only when it is not the no_track
                        // placeholder.
                        case Stopped:
                            Audio272140.this.resetProgress();
                            Audio272140.this.updatePlayPauseButtons(false);
                            Audio272140.this.stopBlinking();
                            if (Audio272140.this.statusText != null && !Audio272140.this.statusText.equals(Audio272140.this.getString(R.string.no_track))) {
                                Audio272140.this.setTrackTitleText("");
                            }
                            break;
                        // Playing runs a full refresh, which also restarts the once-a-second
                        // progress updates.
                        case Playing:
                            Audio272140.this.refreshPlayerUi();
                            Audio272140.this.updatePlayPauseButtons(true);
                            Audio272140.this.stopBlinking();
                            break;
                        // Paused flashes the elapsed time until a later state calls stopBlinking.
                        case Paused:
                            Audio272140.this.updatePlayPauseButtons(false);
                            if (Audio272140.this.blinker != null) {
                                Audio272140.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so row state markers follow the
                    // player.
                    android.support.v7.widget.RecyclerView.Adapter adapter = Audio272140.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String textPref;
                    // A position broadcast moves the bar and time at once, without waiting for the
                    // next tick.
                    if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
                        if (Audio272140.this.seekBar != null) {
                            int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                            Audio272140.this.seekBar.setProgress(position);
                            textPref = TimeFormatter.format(position);
                            Audio272140.this.setCurrentTimeText(textPref);
                        }
                    } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        // Empty or missing text shows the no_track placeholder. New text that
                        // arrives while stopped is blanked unless the title shows the placeholder.
                        textPref = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                        if (textPref != null && textPref.length() != 0) {
                            if (Audio272140.this.audioService != null && Audio272140.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio272140.this.statusText != null && !Audio272140.this.statusText.equals(Audio272140.this.getString(R.string.no_track))) {
                                textPref = "";
                            }
                        } else {
                            textPref = Audio272140.this.getString(R.string.no_track);
                        }

                        Audio272140.this.setTrackTitleText(textPref);
                    } else if (!"com.obviZo.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.obviZo.broadcast.ERROR".equals(action)) {
                            String message = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                            if (message != null) {
                                Audio272140.this.setTrackTitleText(message);
                            }
                        }
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist's items in line with the cached files and the player state.
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the playlist and both services through
         * it.
         */
        Audio272140 activity;

        /**
         * Runs on a background thread. It returns Boolean true when any cache record changed,
         * meaning the list needs a redraw.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean refresh = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Both network-state flags are read once, before the loop starts.
                boolean storageAvailable = NetworkState.isCacheAllowed();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                AudioService audioService = this.activity.audioService;
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem mediaItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    refresh = false;

                    // isCancelled is checked before each row, so cancelling in onStop ends the
                    // scan early.
                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean current = item.isSame(mediaItem);
                            // Only rows the cache service reports as downloaded are checked
                            // against storage.
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned row whose file is gone, or whose storage is
                                // unavailable, loses its flag.
                                if (cacheItem.pinned) {
                                    boolean exists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED row gets its flag when the file
                                    // exists and drops back to NONE when it does not. Either way a
                                    // redraw is requested.
                                    boolean exists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are resumed only when downloading is allowed,
                                // and only for remote, non-live items.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.streamType.isLive()) {
                                        this.activity.audioCacheService.downloadIfAbsent(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !current)) {
                                    // A row still marked as playing or streaming that is no longer
                                    // the service's current track is set to STOPPED.
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playback runs and
                            // PAUSED while paused. In any other state its record is left alone.
                            if (isPlaying && current) {
                                CacheItem.CacheState curState = null;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        curState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        curState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (audioService.isPaused()) {
                                    curState = CacheItem.CacheState.PAUSED;
                                }

                                if (curState != null) {
                                    this.activity.audioCacheService.setStatus(uri, curState);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound AudioService, only the pinned and downloaded checks run. The
                    // queued and playing states are left as they are.
                    int count = playlist.size();
                    refresh = false;

                    for(int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean exists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        this.activity.audioCacheService.setFlag(uri, false);
                                        refresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = storageAvailable && this.activity.cachedFileExists(cacheItem.fileName);
                                    if (exists) {
                                        this.activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return refresh;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refresh = (Boolean) result;
            if (!this.isCancelled() && refresh && this.activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Posted when track info can't be read. It shows a long toast through the application context.
     */
    static class ShowMetadataAlert implements Runnable {
        /**
         * A weak reference, so a posted runnable does not keep a finished activity alive. When the
         * activity is gone, the toast is skipped.
         */
        private final WeakReference<Audio272140> activityRef;

        ShowMetadataAlert(Audio272140 activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Audio272140 activity = this.activityRef.get();
            if (activity != null) {
                Context context = activity.getApplicationContext();
                Toast.makeText(context, R.string.unable_to_retrieve_metadata, Toast.LENGTH_LONG).show();
            }

        }
    }
}
