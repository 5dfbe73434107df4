/*
 * Shows a playlist of audio tracks in a RecyclerView, with playback controls that drive a bound
 * AudioService and per-track download state kept in a bound AudioCacheService, and lets the user
 * set a track as ringtone, notification or alarm sound. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Audio272132_PlaylistManager service, which answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop undoes all of it, so the service fields are only
 * usable between those calls. The playlist field is shared state: load and expand broadcasts and
 * onServiceConnected replace it, and isServicePlaylistActive compares it with the service's list
 * to decide whether broadcasts and controls apply to this screen. The permission flows keep
 * pendingPermissionRequest and pendingSoundType alive across a dialog, the system settings screen
 * and the permission callback.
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

/**
 * PlaylistAdapter calls back into this activity through onItemClick and onCreateItemContextMenu,
 * and View clicks on the control bar arrive in onClick, so the activity is the single listener for
 * the list rows and the transport buttons.
 */
public class Audio272132 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean firstLaunch = true;
    /**
     * Static so every instance shares one helper; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static AndromoActivity.ParentHelper themeChecker = new AndromoActivity.ParentHelper();

    /**
     * A value of -1 means not yet set; onCreate fills it from AppUtils.getAccentColor, and it is
     * passed to AppUtils.getAppName when building the fallback share text.
     */
    int colorScheme = -1; // Set in onCreate
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Holds the last text given to setTrackTitle, even when the view could not be found; it is
     * saved as "StatusText", and a value other than the no_track string is taken to mean a real
     * title is on screen.
     */
    private String statusText;
    /**
     * Only changes when onToolbarSwatchReady receives a color other than -1.
     */
    private int toolbarColor;

    // Adapters and layout managers
    private LocalBroadcastManager broadcastManager;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    protected RecyclerView recyclerView;

    // Refresh
    private CacheSyncTask metadataTask;
    /**
     * When true, onServiceConnected or refreshList, whichever finds both a playlist and a service,
     * starts track 0 and clears the flag; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Result of Playlist.isExpandable; when true the playlist goes through the manager service, is
     * saved in onStop and reloaded in onRestart. It is kept across recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private AdViewHolder pendingLoader;

    // Dialogs
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's scroll view; read from the live view in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 whenever showTrackInfo
     * fills new data.
     */
    int trackInfoScrollY;
    /**
     * These fields are what dialog 2 displays; showTrackInfo fills them and they are saved and
     * restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched while dialog 3 is up; when it is found in the saved
     * state, onCreate treats track info as in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch for dialog 3; cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isDifferentHtml compares a live stream's URL with this value to decide whether to query the
     * stream again; it is saved under "LastBad7Html".
     */
    volatile String lastTrackInfoHtml;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; onPrepareDialog only
     * fills the dialog while it is set.
     */
    boolean showingTrackInfo;

    /**
     * applyColors overwrites both; primaryColor tints the transport buttons and active mode icons,
     * accentColor the inactive shuffle and repeat icons.
     */
    private int primaryColor = -536870913, accentColor = -536870913;

    // Save state
    private boolean retainingInstance;
    /**
     * needRefreshAction keeps the refresh item in the options menu; progressRunning records that
     * the refresh spinner was asked for before the menu item existed, so onCreateOptionsMenu can
     * start it later. Both survive recreation.
     */
    private boolean needRefreshAction, progressRunning;
    /**
     * Null until the options menu is created, and null when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;

    // Permission request management
    private int pendingPermissionRequest = -1;
    private int pendingSoundType = -1;

    // Audio service support
    private AudioService audioService;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; the first of
     * onServiceConnected and refreshList to see both a playlist and a service consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio caching
    private AudioCacheService audioCacheService;
    /**
     * onStart stores the result of bindService here, so a failed bind leaves it false and the next
     * onStart tries again.
     */
    private boolean cacheBound;

    private Toast toast = null; // Reuse the same toast

    /**
     * serviceBound becomes true only in onServiceConnected; bindRequested stops a second bind
     * while the first is still pending. onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop, and the null check in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Configurable Button Booleans
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Returns "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase().concat("_event"); }
    /**
     * Flipped on every blinker tick so the current time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread, which the
     * dialog code relies on.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Filled in onCreate from the default display's rotation when the display is available.
     */
    private int displayRotation = -1; // Set in onCreate if possible

    /**
     * Reuses a single Toast and only changes its text, so repeated shuffle and repeat toggles
     * update one toast instead of creating a new one each time.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) // Don't make the caller check for empty string
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) { toast.setText(msg); toast.show(); }
        }
    }

    /**
     * Reconciles the cache record of every playlist track with the files on disk and with what the
     * service is playing, then refreshes the list when anything changed. The activity field must
     * be set before execute, as cacheConnection does; doInBackground reads the activity's fields
     * from the background thread and onPostExecute touches the adapter on the main thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio272132 activity;

        @Override
        protected final Boolean doInBackground(Void... params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // With caching disabled, every cached file is treated as missing, so pinned
                // records lose their flag and downloaded ones drop back to NONE.
                boolean cachingEnabled = NetworkState.isCacheAllowed();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                AudioService service = activity.audioService;
                if (service != null)
                {
                    // serviceActive is true only when the service plays this screen's playlist;
                    // otherwise current is AudioItem.empty(), and the playback-state branches
                    // below also require serviceActive, so no track is marked as current.
                    boolean serviceActive = playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem current = serviceActive ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Checking isCancelled on each pass lets onStop's cancel end the scan between
                    // tracks.
                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = playlist.getItem(track);
                        if (item != null)
                        {
                            String fileName = item.url;
                            boolean equal = item.isSame(current);

                            // Only tracks with a download record are reconciled; others are only
                            // touched by the playback-state update further down.
                            if (activity.audioCacheService.isDownloaded(fileName))
                            {
                                CacheItem cut = activity.audioCacheService.getItem(fileName);
                                // A pinned record is unpinned when its file is missing or caching
                                // is off; an unpinned DOWNLOADED record is pinned when its file
                                // exists and reset to NONE otherwise, and either way counts as a
                                // change.
                                if (cut.pinned)
                                {
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cut.fileName)))
                                    {
                                        // The cache file is gone, so remove the cache flag
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cut.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCacheFilePresent(cut.fileName))
                                    {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                // The state is read from cut as fetched before the updates above.
                                CacheItem.CacheState state = cut.state;

                                // For example, a QUEUED record for a remote, non-live item is
                                // handed back to downloadIfAbsent while auto-download is allowed,
                                // and a PLAYING or STREAMING record for a track that is not the
                                // service's current one is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Retry queued downloads of cacheable, non-live items
                                    if (item.isRemote() && !item.streamType.isLive())
                                    {
                                        activity.audioCacheService.downloadIfAbsent(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceActive || !equal))
                                {
                                    // Clear PLAYING or STREAMING states that are no longer true
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes STREAMING or PLAYING while
                            // playing, or PAUSED while paused; in any other service state its
                            // record is left as is.
                            if (serviceActive && equal)
                            {
                                AudioService svc = service;
                                if (svc.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(fileName, svc.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (svc.isPaused())
                                {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run: queued downloads are
                    // not retried and no playback states are written.
                    int count = playlist.size();
                    for (int track = 0; track < count && !isCancelled(); track++)
                    {
                        AudioItem item = playlist.getItem(track);
                        if (item != null)
                        {
                            String fileName = item.url;
                            if (activity.audioCacheService.isDownloaded(fileName))
                            {
                                CacheItem cut = activity.audioCacheService.getItem(fileName);
                                if (cut.pinned)
                                {
                                    if (!(cachingEnabled && activity.isCacheFilePresent(cut.fileName)))
                                    {
                                        // The cache file is gone, so remove the cache flag
                                        activity.audioCacheService.setFlag(fileName, false);
                                        changed = true;
                                    }
                                }
                                else if (cut.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.isCacheFilePresent(cut.fileName))
                                    {
                                        activity.audioCacheService.setFlag(fileName, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService svc = activity.audioCacheService;
            }
            // True when at least one record was changed.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Boolean changed)
        {
            // The cancel check keeps a task stopped by onStop from touching the list; nothing is
            // redrawn when no record changed.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False when the cache service is not bound, because the file path comes from it, and false
     * for a null or empty name.
     */
    private boolean isCacheFilePresent(String cacheFile)
    {
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.getFilePath(cacheFile)).exists();
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the URL for remote items
     * and wraps the result in the listening_to string. For example, title "A", empty artist, album
     * "B" and year "C" give "A (B, C)"; a remote item then gets " " and its URL appended. With no
     * title, only the URL is used, and with neither the result is "".
     */
    private String getNowPlayingText(AudioItem item)
    {
        String lostPickupMessage = "";
        if (item != null)
        {
            final String recitationTitle = item.title;
            if (recitationTitle != null && recitationTitle.length() > 0)
            {
                lostPickupMessage = recitationTitle;

                String reciterName = item.artist, reciterName1 = item.album, reciterName2 = item.year;
                boolean hasReciter1 = reciterName != null && reciterName.length() > 0, hasReciter2 = reciterName1 != null &&
                        reciterName1.length() > 0;
                boolean hasReciter3 = reciterName2 != null && reciterName2.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the commas come only between parts that are present.
                if (hasReciter1 || hasReciter2 || hasReciter3)
                {
                    lostPickupMessage += " (";
                    if (hasReciter1)
                    {
                        lostPickupMessage += reciterName;
                        if (hasReciter2) lostPickupMessage += ", " + reciterName1;
                        if (hasReciter3) lostPickupMessage += ", " + reciterName2;
                    }
                    else
                    {   // reciterName must be missing
                        if (hasReciter2)
                        {
                            lostPickupMessage += reciterName1;
                            if (hasReciter3) lostPickupMessage += ", " + reciterName2;
                        }
                        else
                        {   // reciterName and reciterName1 must be missing
                            if (hasReciter3) lostPickupMessage = lostPickupMessage + reciterName2;
                        }
                    }
                    lostPickupMessage += ")";
                }

                if (item.isRemote())
                {
                    // Here the text is never empty because the title was, so the URL is always
                    // joined with a space.
                    lostPickupMessage = (lostPickupMessage.length() > 0 ? lostPickupMessage + " " : lostPickupMessage) + item.url;
                }
            }
            else
            {
                String query = item.url;
                if (query != null && query.length() > 0) lostPickupMessage += item.url;
            }
        }

        // An empty text stays empty so callers can test length and substitute their own fallback.
        lostPickupMessage = lostPickupMessage.length() == 0 ? "" : getString(R.string.listening_to, lostPickupMessage);
        return lostPickupMessage;
    }

    // soundKind: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private void setSound(int type, int soundKind)
    {
        // type is a playlist index and soundKind one of 1, 2 or 4. The checks run in order,
        // storage mounted, playlist present, valid index, not a live stream, phone present for
        // ringtones, and each failure shows its own toast; on success SetRingtoneService receives
        // the item, the playlist folder and the kind.
        if (!isStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(type) ? playlist.getItem(type) : null;
            if (item != null)
            {
                if (item.streamType.isLive())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only ringtones need telephony; notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasPhone() && soundKind == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundKind);
                        startService(intent);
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

    /**
     * Only 1, 2 and 4 are accepted and anything else throws, so callers map request code 3 to kind
     * 4 before calling setSound.
     */
    private String getSoundTypeName(int kind)
    {
        final String name;
        switch (kind)
        {
        case 1:
            name = getString(R.string.ringtone);
            break;
        case 2:
            name = getString(R.string.notification_sound);
            break;
        case 4:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + kind);
        }

        return name;
    }

    /**
     * True only for MEDIA_MOUNTED, so a read-only mount counts as not mounted.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private boolean hasPhone()
    {
        // Only PHONE_TYPE_NONE counts as no phone; the same test hides the ringtone entry in the
        // context menu.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; // Assume it's present if we aren't sure
    }

    /**
     * Asks for storage permission if needed, then sets the sound; requestCode 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private void requestStorageAndSetSound(int requestCode, final int type)
    {
        // Both values are stored before any branch because the permission callbacks only receive
        // the request code; pendingSoundType supplies the track later.
        pendingPermissionRequest = requestCode;
        pendingSoundType = type;

        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three outcomes: permission already granted sets the sound at once; a rationale is due
        // and an explanation dialog comes first; otherwise the system prompt is shown directly.
        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The listener reads the request code from the field set
                                        // above.
                                        ActivityCompat.requestPermissions(Audio272132.this, new String[]{Manifest.permission
                                                .WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any button other than OK, abandons the
                                        // request so later callbacks find nothing pending.
                                        pendingPermissionRequest = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                            }
                        }
                );
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                // The result arrives in onRequestPermissionsResult
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
                case 1:
                    setSound(type, 1);
                    break;

                case 2:
                    setSound(type, 2);
                    break;

                case 3:
                    setSound(type, 4);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Returns true if the write settings permission has been granted; below Marshmallow, always true.
     */
    private boolean canWriteSettings()
    {
        // The version check comes first and short-circuits, so Settings.System.canWrite is only
        // called from API 23 onward.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
        return allowed;
    }

    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        // Stored before the dialog so onActivityResult can continue to the storage step when the
        // user comes back from the settings screen.
        pendingPermissionRequest = requestCode;
        pendingSoundType = type;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write settings screen for this package; its
                                // result arrives in onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obviZo"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingSoundType = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // a back press or outside tap reaches the cancel listener instead.
        AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Runs on the seek bar's message queue and reposts itself every 1000 ms while the service
     * plays, updating the bar and the current time; it stops once playback stops, the service is
     * gone or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            AudioService svc = audioService;
            if (svc == null) return;

            if (seekBar != null)
            {
                int pos = svc.getCurrentPosition();

                // A position of -1 means the service has none, and the time then reads 0:00.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }

                // The loop ends when playback stops; updatePlaybackView posts it again when
                // playback resumes.
                if (svc.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the current time's visibility; BlinkTimer decides when ticks happen and
        // start and stop control it.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is a ServiceBinder whose service reference yields the AudioService
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            // Update the UI once the service is connected
            updatePlaybackView();
            // Blinking resumes only when the service is paused on this screen's playlist.
            if (audioService != null && isServicePlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.start();
            }

            // Three cases: a service without tracks receives this playlist; a service with the
            // same tracks has its list object adopted here, so both sides share one instance and
            // its current index; a service on some other list is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0)
                {
                    // The service doesn't have a playlist yet, so send ours over
                    audioService.setPlaylist(playlist);
                    // Every place in this class that hands the service a playlist also sets
                    // trackIndex to 0 and turns auto-play off.
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(svcList))
                {
                    // Both lists have the same tracks, so use the service's list
                    playlist = svcList;
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is set in onCreate before any binding, so it is not checked for
                    // null here.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcList);
                }

                // Start a track that was requested before the service connected
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons come from getShuffleMode and getRepeatMode, which prefer the saved preferences
            // over the playlist's own modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;

            // The current record file is set before mergeAndDelete is called with this activity's
            // file name, so the call runs against the new current file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio272132_cache.dat");

            // A fresh task runs on every connect, because an AsyncTask can only execute once;
            // onStop cancels the previous one.
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Audio272132.this;
            metadataTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Receives state broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored while the service plays another playlist, so playback started
            // elsewhere does not change these controls.
            String action = intent.getAction();
            if (!isServicePlaylistActive()) return;

            if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.obviZo.extra.STATE");
                intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name the enum does not have, and for a missing one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the title and the pause button before audio starts and
                    // resets the position to zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        showStatusText();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // seekBar is looked up again because onStop clears it.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showStatusText();

                        // If we previously showed a track title, clear it
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;

                    // updatePlaybackView reads the duration, position and title and restarts
                    // progressUpdater.
                    case Playing:
                        updatePlaybackView();
                        updatePlayPauseButtons(true);
                        showStatusText();
                        break;

                    case Paused:
                        // Paused is the only state that starts the blinker; Preparing, Stopped and
                        // Playing stop it through showStatusText.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The time label follows the broadcast position; a missing extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no_track string.
                String nowPlaying = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
                AudioService svc = audioService;
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // Suppress the text while playback is stopped and a title is shown
                    if (svc != null && svc.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.obviZo.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.obviZo.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Handles the answers to the LOAD, EXPAND and SAVE requests sent by startPlaylistLoad,
            // expandPlaylistOrUseStandard and savePlaylist.
            if ("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                AudioService svc = audioService;
                // Computed before the playlist is replaced: true when a service exists and either
                // has no playlist or plays one with the same tracks as the old one. A service
                // playing another screen's list yields false and is not handed the new list.
                boolean keepService = !(svc == null || svc.getPlaylist() != null && !svc.getPlaylist().isSamePlaylist(playlist));

                // Keep our repeat and shuffle modes in spite of what the loaded playlist has
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager exposes its result through a static current playlist rather than
                // through the intent.
                Playlist pList = Audio272132_PlaylistManager.getCurrentPlaylist();
                if (pList != null)
                {
                    playlist = pList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the list is redrawn, and the list is saved back
                    // so the manager's copy carries this screen's repeat and shuffle modes.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    if (keepService)
                    {
                        // With keepService the service is pointed at the new list again, with
                        // trackIndex reset to 0.
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackView();

                    // A reload while paused on this playlist restarts the blinking that the redraw
                    // may have stopped.
                    if (audioService != null && isServicePlaylistActive() && audioService.getState() == AudioService.PlaybackState
                            .Paused)
                    {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the playlist is expanded again from the resource
                // arrays.
                expandPlaylistOrUseStandard();
            }
            else if ("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, without saving or blinking; the spinner is stopped even
                // when the manager has no playlist.
                AudioService svc = audioService;
                boolean keepService = !(svc == null || svc.getPlaylist() != null && !svc.getPlaylist().isSamePlaylist(playlist));

                // Keep our repeat and shuffle modes in spite of what the expanded playlist has
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio272132_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.obviZo.Audio272132.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum name and valueOf throws for unknown names; only
                // ERROR_EXPANDING is acted on, by stopping the spinner.
                String statusName = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        // Does nothing when the service is not bound or there is no new list.
        if (audioService != null && newList != null)
        {
            // When the service has no playlist, the index and state matching is skipped and the
            // new list is handed over as is.
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null)
            {
                Playlist.getLock();
                // Compared by identity: when the service already holds this screen's playlist
                // object, its current index is not carried over.
                if (svcList != playlist)
                {
                    // A service playing a list with different tracks keeps it, and the method
                    // returns without handing over the new list.
                    if (!svcList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // The service list's current index is used when it still points at the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by URL. For example, index 3 holding a different
                    // item than current X gives newList.indexOf(X), then indexOf(X.url) when that
                    // is -1.
                    int index = svcList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOf(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so rows draw the right
                // state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.trackIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio272132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a resource array shared with the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static helper with the "material" key.
        return themeChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // After the write settings screen the storage step continues only if the permission
            // was granted and a request is still pending; otherwise the request is dropped. Every
            // request code, 50 included, is also passed to super.
            case 50:
                // Returned from the write settings screen
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingSoundType != -1)
                    {
                        requestStorageAndSetSound(pendingPermissionRequest, pendingSoundType);
                    }
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingSoundType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // A null view gets id 0, which matches none of the branches.
        int id = view != null ? view.getId() : 0;
        if (id == R.id.play)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                // The service receives this playlist on every press, so Play always plays this
                // screen's list from its current index, or from 0 when there is no playlist.
                svc.setPlaylist(playlist);
                svc.trackIndex = 0;
                Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
                intent.putExtra("com.obviZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                Intent intent = new Intent(svc.getPauseAction(), null, this, svc.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            AudioService svc = audioService;
            if (svc != null)
            {
                Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this playlist the command goes to the service; otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            if (isServicePlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isServicePlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and each change shows a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (repeatMode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;

        // The group id selects the action and the item id is the playlist index, as set by
        // onCreateItemContextMenu and PlaylistAdapter.addTrackItems; an item id of -1 goes
        // straight to super.
        final int idx = item.getItemId(), group = item.getGroupId();
        if (idx != -1)
        {
            String message = null;
            Intent intent = null;

            switch (group)
            {
                case 1: // Ringtone
                    // The sound actions need the write settings permission first and storage
                    // second; without the first, the settings request runs and onActivityResult
                    // resumes the chain.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings()) requestStorageAndSetSound(1, idx);
                        else requestWriteSettingsPermission(1, idx);
                    }
                    break;

                case 2: // Notification sound
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) requestStorageAndSetSound(2, idx);
                        else requestWriteSettingsPermission(2, idx);
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) requestStorageAndSetSound(3, idx);
                        else requestWriteSettingsPermission(3, idx);
                    }
                    break;

                case 4: // Share
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(idx);
                            if (track != null)
                            {
                                String nowPlaying = getNowPlayingText(track);
                                // getNowPlayingText returns "" for a track with neither title nor
                                // URL, and the app name is used instead.
                                if (nowPlaying.length() == 0)
                                {
                                    // Default titles if everything else fails
                                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                message = getString(R.string.error_could_not_get_selected_item);
                            }

                        }
                        else
                        {
                            message = getString(R.string.error_no_playlist);
                        }

                        if (message != null)
                        {
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null)
                        {
                            // The dialog itself starts the fetch: showDialog(3) leads to
                            // onPrepareDialog, which reads gettingTrackItem.
                            gettingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15: // Play
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(idx);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause
                    if (audioService != null && playlist != null)
                    {
                        // Pause applies only when the chosen row is the current track of the
                        // playlist the service is playing; other rows are ignored.
                        boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                        if (isActiveTrack)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null)
                    {
                        // Same rule as pause: only the current track of the service's playlist can
                        // be stopped from its row.
                        boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                        if (isActiveTrack)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18: // Reset playback position
                    if (audioService != null && playlist != null)
                    {
                        boolean isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx);
                        // The playing track is rewound in the service and its stored progress
                        // zeroed; any other track only has its stored progress zeroed, which needs
                        // a bound cache service. The list is redrawn only when something was
                        // reset.
                        boolean seeked = false;
                        if (isActiveTrack)
                        {
                            audioService.trackIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress2(playlist.getUrl(idx), 0);
                            seeked = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(idx), 0);
                            seeked = true;
                        }

                        if (seeked)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(idx);
                        // Only remote, non-live tracks can be downloaded; without a bound cache
                        // service, the service is started with a DOWNLOAD intent and auto-play
                        // off.
                        if (track != null && track.isRemote() && !track.streamType.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadIfAbsent(track.url);
                            }
                            else
                            {
                                // Start the cache service with the download request
                                intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, Audio272132.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                                intent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null && track.isRemote() && !track.streamType.isLive())
                        {
                            // Two request codes from RequestCodes.next keep the play PendingIntent
                            // and the nested load PendingIntent distinct, since PendingIntents
                            // with equal intents and request codes would otherwise be shared.
                            int autocacheId = RequestCodes.next();

                            Playlist oneShot = playlist;
                            String autoplayTitle = track.title;
                            // The play intent names the track index, playlist id, manager
                            // preferences name and title, so the service can start the right track
                            // when the download completes, even after this activity is gone.
                            Intent queueIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                            queueIntent.putExtra("com.obviZo.extra.TRACK_INDEX", idx);
                            queueIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                            if (oneShot != null) queueIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", oneShot.id);
                            queueIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272132_PlaylistManager.getPreferencesName());
                            if (autoplayTitle != null && !autoplayTitle.isEmpty()) queueIntent.putExtra("com.obviZo.extra.TITLE", autoplayTitle);

                            // Tell the service how to load the playlist in case it is no longer available
                            Intent loadIntent = Audio272132_PlaylistManager.createLoadIntent(Audio272132.this, "Audio272132_playlist.json");
                            PendingIntent pendingLoader = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            queueIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", pendingLoader);

                            PendingIntent pendingIntent = PendingIntent.getService(this, autocacheId, queueIntent, 0);

                            // When no PendingIntent is returned, nothing is downloaded and an
                            // error toast is shown.
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // Playback is started through pendingIntent when the download completes
                                    audioCacheService.download(track.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start the cache service with the download request
                                    intent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, Audio272132.this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                                    intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null)
                        {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                case 19: // Delete download
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(idx);
                        if (track != null)
                        {
                            // Deleting works with or without a bound cache service, falling back
                            // to starting it with a DELETE intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(track.url);
                            }
                            else
                            {
                                // Start the cache service with the delete request
                                intent = new Intent("com.obviZo.AudioCache.action.DELETE", null, Audio272132.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.obviZo.extra.FROM_URI", track.url);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups go to super, which decides whether they count as handled.
                    handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is needed by onStart, which registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio272132_activity_title);

        // Inflate the controls from the ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // The controls layout is set at run time, before inflating, so the stub's own layout
            // attribute is overridden.
            stub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated view keeps the id from its own layout instead of
            // taking one from the stub.
            stub.setInflatedId(-1);
            View contentView = stub.inflate();
            if (contentView == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Be a button listener
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        // Play and pause may already have been looked up by updatePlayPauseButtons, so they are
        // only looked up when still null.
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The recycler view is required: much of the code dereferences it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (colorScheme == -1) colorScheme = AppUtils.getAccentColor(this);

        boolean showingOrGettingTrackInfo;
        // When track info was showing or still being fetched, showingOrGettingTrackInfo makes the
        // playlist load below pass an age of 0 instead of one day.
        if (savedInstanceState != null)
        {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingOrGettingTrackInfo;
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) showingOrGettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on screen before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingOrGettingTrackInfo = false;
        }

        // If we were launched from the player notification, the intent may name a track to play
        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch that names a track stores it until both the playlist and the service are
            // ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // When the manager is already loading, no second load starts; the activity waits for its
        // broadcast.
        boolean inMemory = Audio272132_PlaylistManager.isLoading(this);
        if (!inMemory)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio272132_track_types, R.array.Audio272132_track_files);

            if (playlistExpandable)
            {
                // Only expandable playlists get the refresh action.
                needRefreshAction = true;

                // Load the saved playlist if it is less than a day old, or regardless of age while track info is shown
                boolean loadIfRecent = !Audio272132.this.showingTrackInfo && !showingOrGettingTrackInfo;
                long age = loadIfRecent ? 86400000L : 0L;
                startPlaylistLoad(age);
            }
            else
            {
                // Build the playlist from the resources
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.id = "Audio272132/playlist_28";
                Playlist.PlaylistBuilder resources = expander.addTracks(this, R.array.Audio272132_track_files,
                        R.array.Audio272132_track_titles, R.array.Audio272132_track_descriptions, R.array.Audio272132_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.ownerName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }
        else
        {
            // Without saved state the flags are recomputed here; with saved state they were
            // restored above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio272132_track_types, R.array.Audio272132_track_files);
                needRefreshAction = playlistExpandable;
            }

            // A reopened activity shows the spinner while an expansion is still running.
            if (Audio272132_PlaylistManager.isExpanding(this)) startRefreshSpinner();
        }

        // Set the volume buttons to control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 means no toolbar color yet, so the toolbar theme's text color is used until
        // onToolbarSwatchReady supplies one.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: showDialog creates each id once through this method and calls
        // onPrepareDialog on every show, and removeDialog discards the instance so the next show
        // creates it again.
        switch (id)
        {
            case 2: // Track info
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface arg0)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: // Getting track info
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and removes the dialog, so
                // the next showDialog(3) builds a new one and starts a new fetch; with no task
                // running, the cancel does nothing extra.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced to show as an action with its icon, and removed from the menu
        // when sharing is off.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set; a spinner requested before
        // the menu existed is started here.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater together with the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same container once the base class signals the
        // delayed load.
        AdManager.loadAd(Audio272132.this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so its callback does not show a dialog on a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This item only shows a toast; it does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                AudioService svc = audioService;
                if (svc != null)
                {
                    Intent intent = new Intent(svc.getStopAction(), null, this, svc.getClass());
                    startService(intent);
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // reloaded playlist arrives.
                saveListPosition();

                // Reload the playlist with all the track info
                expandPlaylistOrUseStandard();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String nowPlaying = "";
                AudioService svcCurrent = audioService;
                // The service's text is used only when it has a prepared track, with the no_track
                // placeholder turned into "" and the URL added for remote items; otherwise the
                // local current item is described.
                if (svcCurrent != null && svcCurrent.isPrepared())
                {
                    nowPlaying = svcCurrent.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                    else
                    {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }

                    // Add the URL for online sources
                    AudioItem current = svcCurrent.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += current.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem current = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(current);
                }

                // Falls back to the app name when neither source gave any text.
                if (nowPlaying.length() == 0)
                {
                    // Default titles if everything else fails
                    nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, colorScheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // These entries return false, so the last line also passes them to super.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat entries are only handled when a playlist exists; otherwise super gets
                // them.
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
                else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else handled = false;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The scroll position is saved on every pause so returning to the screen lands on the same
        // rows.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the trackInfo fields; artist, album, year, stream status and
        // description each have a heading, a divider line and a text view, and all three are
        // hidden when the value is empty.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title string instead of an empty line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the dialog has laid out the new text;
                        // scrolling earlier would have no content to move through.
                        if (scrollView != null) scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts the fetch that fits the track: stream metadata for live items, asset
            // metadata for bundled files and MetadataTask for anything else. Each task receives a
            // callback built from this activity and the track.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.streamType.isLive())
                {
                    // Query the stream only if this URI differs from the last failed one
                    if (isDifferentHtml(trackItem.url))
                    {
                        gettingTrackItem = trackItem;
                        Audio272132$16 callback = new Audio272132$16(Audio272132.this, trackItem);
                        MetadataTask2 loader = new MetadataTask2(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{trackItem.url});
                    }
                    else
                    {
                        showTrackInfo(trackItem, TrackInfo2.empty());
                    }
                }
                else
                {
                    gettingTrackItem = trackItem;
                    Audio272132$17 callback = new Audio272132$17(Audio272132.this, trackItem);
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try
                        {
                            String name = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "sounds" and url "a.mp3" give "sounds/a.mp3",
                            // while a null or empty folder leaves "a.mp3".
                            String trackPath = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackPath)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch fields are cleared and an
                            // Audio272132$18 runnable is posted.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (mainHandler != null) mainHandler.post(new Audio272132$18(Audio272132.this, trackItem));
                        }
                    }
                    else
                    {
                        MetadataTask itemTask = new MetadataTask(callback);
                        trackInfoTask = itemTask;
                        itemTask.execute(new String[]{trackItem.url});
                    }
                }
            }
            else
            {
                // With no track to fetch, the progress dialog is removed; the removal is posted so
                // it runs after the dialog finishes preparing.
                if (mainHandler != null) mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Make sure the shuffle menu is correct
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Checks the submenu entry matching the current shuffle mode each time the menu
                // opens.
                int itemIdx = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = sub.findItem(itemIdx);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        // Make sure the repeat menu is correct
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default check; only ONE_TRACK and ALL_TRACKS pick another entry.
                int itemIdx = R.id.repeat_mode_off;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        itemIdx = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemIdx = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subItem = sub.findItem(itemIdx);
                if (subItem != null) subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // An empty result array, as when the prompt is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        switch (requestCode)
        {
            case 1:
                // Codes 1 to 3 map to kinds 1, 2 and 4 with the stored track index; a denial only
                // clears the pending values.
                if (granted) setSound(pendingSoundType, 1);
                break;
            case 2:
                if (granted) setSound(pendingSoundType, 2);
                break;
            case 3:
                if (granted) setSound(pendingSoundType, 4);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared for every code, including those passed to super.
        pendingPermissionRequest = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status runs the
        // expansion again, and a SAVED status loads the saved file if it is at most 86400000 ms,
        // one day, old.
        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio272132_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylistOrUseStandard();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // We saved the playlist, so load from there
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with a retained instance; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Each key written here is read back in onCreate; the scroll offset is taken from the live
        // view only while the info dialog is showing.
        if (gettingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // Save the scroll position of the track info
            final View trackScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackScrollView != null)
            {
                trackInfoScrollY = trackScrollView.getScrollY();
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
    public void onStart()
    {
        super.onStart();

        Context context = this;
        // The player type is re-read each start so a changed preference applies on return.
        playerType = PodcastPreferences.getPlayerType(context);

        // Bind to the audio service
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            // BIND_AUTO_CREATE creates the audio service if it is not running; the START action
            // and player type travel in the bind intent.
            Intent playIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            // Unlike the audio service, the cache binding has no pending flag, so cacheBound alone
            // guards against binding twice.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for local broadcasts from the audio service
        if (audioReceiver == null)
        {
            // The filter lists every audio service action that AudioServiceReceiver handles.
            IntentFilter intentFilter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.obviZo.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Register for local broadcasts from the set ringtone service
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.obviZo.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Register for local broadcasts from the playlist manager service
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.obviZo.Audio272132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.obviZo.Audio272132.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Until the service connects this resets the controls to the no_track state;
        // onServiceConnected redraws them with real values.
        updatePlaybackView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The save is skipped while the manager is still saving.
        if (playlistExpandable && !Audio272132_PlaylistManager.isSaving(this)) savePlaylist();

        if (metadataTask != null)
        {
            // Cancelling here stops the cache scan between tracks once the activity is no longer
            // visible.
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // The bindings are released before the receivers are unregistered; binding state resets so
        // onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes the setters look them up again, and with seekBar null
        // progressUpdater stops reposting.
        trackTitleView = null;
        seekBar = null;

        // Shut down the wait spinner, if necessary
        stopRefreshSpinner();

        // Stop blinking while stopped; onServiceConnected restarts it if playback is still paused
        if (blinker != null) blinker.stop();
        // The time is left visible because blinking may have stopped it in the hidden phase.
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor)
    {
        // Give the music controls the toolbar's background color
        if (toolbarColor != -1)
        {
            // The music controls take the toolbar's color only when a real color, not -1, arrives.
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.toolbarColor);
        }

        applyColors(titleTextColor);
    }

    /**
     * primaryColor becomes the given title color, or the toolbar theme's primary text color when
     * -1 is passed; accentColor is the theme's secondary color derived from it, or primaryColor
     * when the theme has none. Transport buttons and time and title texts use primaryColor,
     * shuffle and repeat use accentColor until their update methods recolor them.
     */
    private void applyColors(int titleTextColor)
    {
        // Without a given color, use the toolbar theme's text color if there is one
        if (titleTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                titleTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = titleTextColor;
            }
        }
        else
        {
            this.primaryColor = titleTextColor;
        }

        accentColor = primaryColor;

        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playIconView = (ImageView)findViewById(R.id.play);
        if (playIconView != null)
        {
            playIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIconView = (ImageView)findViewById(R.id.pause);
        if (pauseIconView != null)
        {
            pauseIconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusTextView = (TextView)findViewById(R.id.track_title);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(primaryColor);
        }

        statusTextView = (TextView)findViewById(R.id.time_current);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(primaryColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.prev);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.next);
        if (iconView != null)
        {
            iconView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.indicator_repeat);

        if (iconView != null)
        {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        statusTextView = (TextView) findViewById(R.id.time_total);
        if (statusTextView != null)
        {
            statusTextView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void setTrackTitle(String msg)
    {
        // The text is stored even when the view is missing so onSaveInstanceState and the no_track
        // checks still see it.
        statusText = msg;

        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(msg);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Pause shows and play hides only when the caller asks for playing and the service plays this
     * playlist; for example, true with the service on another playlist still shows play.
     */
    private void updatePlayPauseButtons(boolean ensurePlaying)
    {
        // Show the pause button while playing, the play button otherwise
        boolean playing = ensurePlaying && isServicePlaylistActive();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Stops the blinking and leaves the current time visible
    private void showStatusText()
    {
        // Does nothing until setCurrentTime has looked up currentTimeView.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // When preferences are available the stored value, or OFF when none is stored, always
        // wins; the playlist and service are consulted only when getPrefs returns null. valueOf
        // throws if the stored text is not a RepeatMode name.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name
                ())) : null;
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the stored value or SEQUENTIAL when preferences are
        // available, otherwise the playlist, then the service, then SEQUENTIAL.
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

    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode
                .SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    private void restoreListPosition()
    {
        // Restore the scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Index 0 is the default when nothing was saved, so the list then starts at the top.
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(idx);
        }
    }

    private void expandPlaylistOrUseStandard()
    {
        // The manager is given a playlist built without tracks, carrying id, source, modes and
        // owner, plus the four resource arrays; it expands them, saves the result to
        // "Audio272132_playlist.json" and answers with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.obviZo.Audio272132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272132_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272132/playlist_28";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();

        Audio272132_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272132_track_files);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272132_track_titles);
        intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272132_track_descriptions);
        intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272132_track_types);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272132_playlist.json");
        intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshList()
    {
        // The adapter is created on the first call and only given the new playlist afterwards, so
        // list state survives reloads.
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272132);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Play a track that was requested before the playlist was ready
        if (playlist != null && audioService != null)
        {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; playing anything or paused on this list is not interrupted, and the
            // request is cleared either way.
            if (autoPlayTrack >= 0)
            {
                boolean audioActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioActive)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending refresh there is nothing to play, and pendingRefresh is left
                // as it is.
                if (!pendingRefresh) return;

                boolean audioActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !audioActive)
                {
                    playTrack(0);
                }
            }
            pendingRefresh = false;
        }
    }

    private void startPlaylistLoad(long age)
    {
        // The playlist manager broadcasts when it finishes
        Intent intent = new Intent("com.obviZo.Audio272132.PlaylistManager.action.LOAD", null, this, Audio272132_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272132_playlist.json");
        // The manager rejects a saved file older than this age; it broadcasts PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED when done.
        intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.obviZo.Audio272132.PlaylistManager.action.SAVE", null, this, Audio272132_PlaylistManager.class);
        intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272132_playlist.json");
        // The manager reads the static current playlist, so it must be set before the SAVE request
        // starts.
        Audio272132_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlaybackView()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }

        // Active playback on this playlist enables seeking; a prepared track sets the bar's
        // maximum to the duration, shows the title only when no real one is shown, and restarts
        // progressUpdater while playing.
        if (audioService != null && isServicePlaylistActive())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getCurrentPosition();
                String time;
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // User drags seek the service only while it plays this playlist, but the time label
            // always follows the drag; changes made by code are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser)
                    {
                        AudioService svc = audioService;
                        if (svc != null)
                        {
                            if (isServicePlaylistActive()) svc.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // No active service for our playlist, so reset the controls
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showStatusText();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Shows the track info dialog for an item.
     *
     * @param item   The AudioItem to display info for.
     * @param result The stream metadata, or null or the empty result if there is none.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        // Cleared at once so a later cancel of the progress dialog finds no task to cancel; the
        // dialog work is posted to mainHandler.
        trackInfoTask = null;
        gettingTrackItem = null;

        if (mainHandler != null) mainHandler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);

                String status;
                // Compared by identity with TrackInfo2.empty(). Any other result fills the status
                // block.
                if (result != null && result != TrackInfo2.empty())
                {
                    final String lineSep = System.getProperty("line.separator");
                    // A non-empty stream title is added below the track title after two line
                    // separators; the status block lists online or offline, current and unique
                    // listeners, peak and maximum listeners and bitrate, one per line.
                    trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + result.getSongTitle() : item.title;
                    status = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineSep +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, result.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    status = "";
                }

                trackInfoShoutcast = status;
                // Artist, album and year are emptied, so those sections are hidden in the dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                isDifferentHtml(item.url);
            }
        });
    }

    private boolean isDifferentHtml(String newLoadVerseHtml)
    {
        // False for a null URL; for example, with lastTrackInfoHtml null any non-null URL counts
        // as different.
        return newLoadVerseHtml != null && !newLoadVerseHtml.equals(lastTrackInfoHtml);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemViewPosition)
    {
        // Item ids carry the row position and group ids the action that onContextItemSelected
        // dispatches: 6 track info, 1 to 4 sounds and share, plus whatever
        // PlaylistAdapter.addTrackItems adds. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(itemViewPosition))
        {
            // Use the track title as the menu header if we have it
            AudioItem item = playlist.getItem(itemViewPosition);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemViewPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                PlaylistAdapter.addTrackItems(menu, item, itemViewPosition);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a phone, matching setSound's rule.
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(1, itemViewPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) menu.add(2, itemViewPosition, Menu.NONE, R
                    .string.audio_context_menu_notification_sound);
            if (alarmEnabled) menu.add(3, itemViewPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled) menu.add(4, itemViewPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position)
    {
        // The local index moves even when nothing can be played, so the list still marks the
        // chosen row.
        if (playlist != null) playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; when it has none at this position, or no service is
        // bound, nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        boolean hasService = item != null && audioService != null;
        if (hasService)
        {
            // Start the audio service explicitly so it keeps running when the Activity unbinds
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind; onServiceConnected then
            // updates the controls.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackView();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // The local list is shuffled first; the service's list is shuffled only if its order
            // then differs, so a list object shared with the service is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
        {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null ? true : !svcPlaylist.hasSameOrder(playlist))) svcPlaylist.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is current before the toast
                // shows.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Updates the shuffle button to reflect the shuffle mode.
     *
     * @param shuffleMode The new shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            // SHUFFLE keeps the current drawable and tints it primary; every other mode resets the
            // drawable and tints it accent.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText)
    {
        // The service gets the mode even when there is no local playlist; the choice is stored
        // under "REPEAT_MODE" for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0)
        {
            showToast(statusText);
        }
    }

    /**
     * Updates the repeat button to reflect the repeat mode.
     *
     * @param repeatMode The new repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            // ONE_TRACK has its own drawable; OFF and ALL_TRACKS share one and differ only in
            // tint, accent for OFF and primary for ALL_TRACKS.
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // The "com.obviZo.AudioActivity" file holds REPEAT_MODE and PLAYLIST_MODE, separate from
        // the activity's own preferences used for the scroll position.
        SharedPreferences prefs = getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, when no row is fully visible, is stored as 0; the playlist's state and
            // current index are stored with it.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) idx = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", idx);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // True if the service is playing from our playlist
    private boolean isServicePlaylistActive()
    {
        // This is the gate the receivers, buttons and playback view use to tell this screen's
        // playback from any other.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshSpinner()
    {
        // When the menu item exists the spinner starts now; otherwise progressRunning asks
        // onCreateOptionsMenu to start it, and onSaveInstanceState keeps that request.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            // Start it once the menu item exists
            progressRunning = true;
        }
    }

    private void stopRefreshSpinner()
    {
        // The request flag is cleared even without a menu item, so a spinner that was only
        // requested never starts.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }
}
