/*
 * Runs an audio player screen. It lists a playlist in a RecyclerView, controls playback through a
 * bound AudioService, and keeps a bound AudioCacheService's per-track cache states in step with
 * files on disk. The playlist is built either directly from resource arrays or by the playlist
 * manager service, which loads, expands and saves it and reports back through local broadcasts.
 * onStart binds both services and registers three receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so any code that uses a service field must handle it being null.
 * Playback state reaches the screen through broadcasts and a one-second position poll that drive
 * the seek bar, times, title and play/pause buttons.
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

public class Audio272147
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
  private static boolean isFirstLaunch = true;
  /**
   * Static, so one helper serves every instance of this activity; isParentReachable asks it about
   * the "material" parent.
   */
  private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
  /**
   * Last toolbar background colour other than -1 from onToolbarSwatchReady, painted onto the music
   * controls strip.
   */
  private int toolbarColor;
  /**
   * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
   * the instance state, and it is compared with the no_track string to decide whether the title
   * needs refreshing or clearing.
   */
  private String statusText;
  /**
   * Set by audioConnection when the service binds and cleared in onDestroy. Most methods check it
   * for null, because it is null before the first bind completes.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set from the return value of bindService in onStart and again when the connection arrives;
   * onStop unbinds only while it is true.
   */
  private boolean cacheBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Sync task started on each cache service connection; onStop cancels it so its background loop
   * ends at the next item.
   */
  private CacheSyncTask cacheTask;
  /**
   * Layout inflated once for dialog 2 in onCreateDialog; onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the track info text, saved across recreation and reapplied with a
   * posted scrollTo once the description is shown.
   */
  int trackInfoScrollY;
  /**
   * This and the next five fields hold the contents of the track info dialog. They are filled by
   * fillStreamInfo or restored from the bundle, and onPrepareDialog hides any row whose text is
   * null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched for dialog 3. While it is non-null it is saved in the
   * bundle, so after recreation onCreate treats the fetch as interrupted.
   */
  AudioItem pendingItem;
  /**
   * Running metadata fetch. It is cancelled when the progress dialog is cancelled or the activity
   * is destroyed, and it is set to null once results are shown.
   */
  TrackInfoTask infoTask;
  /**
   * URL that isNewFailedUrl compares against. A live item with this URL gets no metadata fetch and
   * is shown with empty info. Being volatile, a read sees the latest write from any thread.
   */
  volatile String lastFailedUrl;
  /**
   * True when the playlist must come from the playlist manager (load or expand) rather than be
   * built directly from the resource arrays. It decides whether onStop saves and whether onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both the service and the playlist are ready; each path that
   * honours it sets it back to false.
   */
  private boolean autoPlayFirst;
  /**
   * Set while a configuration change is retaining state and cleared again in onPause.
   */
  private boolean retainingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action whose expanded action view acts as a progress indicator; it is null before the
   * menu exists or when refresh was removed from the menu.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers a refresh animation requested before the menu existed, so that onCreateOptionsMenu
   * can start it once refreshMenuItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; it is true only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while dialog 2 is open; the dialog's OK and cancel listeners clear it, and it is saved
   * across recreation.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own playlist. After onServiceConnected it can be the very same instance the
   * service holds, and then changes made through either side affect both.
   */
  private Playlist playlist;
  private AdViewHolder cacheStatus;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 means not yet resolved; onCreate replaces it with the accent colour, which is then used
   * when the app name is looked up for share text.
   */
  int themeColor = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a settings or
   * storage grant; -1 means nothing is pending. Every outcome of the grant flow resets both
   * fields.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so each new message replaces the text of the same toast.
   */
  private Toast toast = null;
  /**
   * Tints for the controls; applyThemeColors overwrites both, primary for active controls and
   * secondary for idle shuffle and repeat indicators.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Together with bindingInProgress, this stops onStart from binding twice while a bind is still
   * pending; onStop unbinds if either one is true.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  /**
   * These flags decide which context menu and options menu entries are added and acted on.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareAction = true;
  /**
   * Current phase of the blink; each tick shows the time if this is true, then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created when the activity is constructed, so posted track-info results run on that thread's
   * looper.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation recorded in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of the
   * connection callback or updatePlaylistView gets to it first uses it, and that path resets it to
   * -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Receives the AudioService binding, then reconciles the activity's playlist with the one the
   * service already holds before doing any auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // The binder must be the app's ServiceBinder, whose held reference is cast to AudioService.
      Audio272147.this.audioService = (AudioService)((ServiceBinder)binder).service.get();
      Audio272147.this.serviceBound = true;
      // The UI is refreshed before the playlist reconciliation below, so the controls match the
      // service at once, even when no playlist has been built yet.
      Audio272147.this.updatePlaybackUi();
      Audio272147.isLoggingEnabled();
      // A service already paused on this playlist starts the blinking time, the same as the Paused
      // broadcast does.
      if ((Audio272147.this.audioService != null) && (Audio272147.this.isCurrentPlaylistPlaying()) && (Audio272147.this.audioService.getState() == AudioService.PlaybackState.Paused))
        Audio272147.startBlinking(Audio272147.this);
      if ((Audio272147.this.playlist != null) && (Audio272147.this.audioService != null))
      {
        Playlist servicePlaylist = Audio272147.this.audioService.getPlaylist();
        // A non-empty service playlist that matches the activity's is adopted, so both share one
        // instance and its current index. A non-empty but different one is left alone. A null or
        // empty one is replaced by the activity's playlist.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio272147.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio272147.this.playlist = servicePlaylist;
            Audio272147.this.audioService.trackIndex = 0;
            Audio272147.this.audioService.setAutoPlay(Audio272147.isCacheEnabled());
            Audio272147.isCacheEnabled();
            // The adapter is pointed at the adopted instance, so row highlighting follows the
            // service's current track.
            PlaylistAdapter adapter = (PlaylistAdapter)Audio272147.this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }
        else
        {
          // The service has no usable playlist, so it gets the activity's. isCacheEnabled always
          // returns false, so auto-play is turned off.
          Audio272147.this.audioService.setPlaylist(Audio272147.this.playlist);
          Audio272147.this.audioService.trackIndex = 0;
          Audio272147.this.audioService.setAutoPlay(Audio272147.isCacheEnabled());
        }
        Audio272147.isCacheEnabled();
        // A track requested by the launching intent takes priority over autoPlayFirst. Both are
        // cleared so neither fires again on a later reconnection.
        if (Audio272147.this.autoPlayTrack >= 0)
        {
          Audio272147.this.playTrack(Audio272147.this.autoPlayTrack);
          Audio272147.this.autoPlayTrack = -1;
          Audio272147.this.autoPlayFirst = false;
        }
        else if (Audio272147.this.autoPlayFirst)
        {
          Audio272147.this.playTrack(0);
          Audio272147.this.autoPlayFirst = false;
        }
      }
      // The icons are refreshed last because getShuffleMode and getRepeatMode can fall back to the
      // service, which is now available.
      Audio272147.updateModeIcons(Audio272147.this);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      Audio272147.this.serviceBound = false;
    }
  };
  /**
   * Receives the AudioCacheService binding and starts a CacheSyncTask each time it connects.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder binder)
    {
      // Same ServiceBinder unwrapping as the audio connection, here cast to AudioCacheService.
      Audio272147.this.cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
      Audio272147.this.cacheBound = true;
      // The cache service is given its data file name first, and then mergeAndDelete is called
      // with this activity's own cache file name, before any sync runs.
      Audio272147.this.cacheService.setCurrentFile("audio_cache.dat");
      Audio272147.this.cacheService.mergeAndDelete("Audio272147_cache.dat");

      // A new task is created for each connection. The task reads playlist, cacheService and
      // audioService from the activity while it runs, and onStop cancels it.
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio272147.this;
      cacheTask.execute();
      Audio272147.isCacheEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName)
    {
      // The service reference itself is kept; only the bound flag and cacheStatus are reset.
      Audio272147.this.cacheBound = false;
      Audio272147.this.cacheStatus = null;
      Audio272147.isCacheEnabled();
    }
  };
  // Toggles the visibility of the current time while playback is paused.
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The blink does nothing until the time view has been looked up, which setCurrentTime does
      // lazily.
      if (Audio272147.this.currentTimeView != null)
      {
        // 0 is VISIBLE and 4 is INVISIBLE; INVISIBLE keeps the view's space, so the neighbouring
        // controls do not shift while it blinks.
        if (Audio272147.this.blinkVisible)
          Audio272147.this.currentTimeView.setVisibility(0);
        else
          Audio272147.this.currentTimeView.setVisibility(4);
        Audio272147.this.blinkVisible = !Audio272147.this.blinkVisible;
      }
    }
  });
  /**
   * Polls the service position once a second while it is playing. It reschedules itself through
   * the seek bar only when isPlaying is still true, so the loop ends by itself on pause or stop,
   * or when the seek bar has been dropped.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio272147.this.audioService != null)
      {
        if (Audio272147.this.seekBar != null)
        {
          int position = Audio272147.this.audioService.getCurrentPosition();
          // A position of -1 shows 0:00 in the time label.
          if (position != -1)
          {
            Audio272147.this.seekBar.setProgress(position);
            Audio272147.this.setCurrentTime(Audio272147.formatSeconds(position));
          }
          else
          {
            Audio272147.this.seekBar.setProgress(position);
            Audio272147.this.setCurrentTime("0:00");
          }
          // The repost goes through the seek bar's own queue, and updatePlaybackUi posts the same
          // runnable when playback is running.
          if (Audio272147.this.audioService.isPlaying())
            Audio272147.this.seekBar.postDelayed(Audio272147.this.progressUpdater, 1000L);
          return;
        }
        Audio272147.isLoggingEnabled();
      }
    }
  };

  /**
   * Builds share text for an item. For example, title "Song", artist "Band", no album and year
   * "1999" give "Song (Band, 1999)"; a remote item then gets " " plus its URL appended. With no
   * title, the URL alone is used. A non-empty result is wrapped in the listening_to string, and an
   * empty one returns "" so callers can fall back to the app name.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only if at least one detail exists, and the parts are joined with
        // ", " in the order artist, album, year.
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
              details = details + ", " + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        // The title is non-empty on this branch, so a remote item always gets a separating space
        // before its URL.
        text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String url = item.url;
        if ((url != null) && (url.length() > 0))
          text = item.url;
      }
    }
    return text.length() == 0 ? "" : getString(R.string.listening_to, text);
  }

  /**
   * Second step of setting a sound: the storage permission. The pending fields are stored first
   * because the rationale dialog and onRequestPermissionsResult read them later. When the
   * permission is already granted (0 means granted), the request is carried out straight away.
   */
  private void setSoundAfterPermission(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      // When the platform asks for a rationale, the permission is requested only after the user
      // confirms in the dialog. Declining or cancelling it clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            // -1 is the positive button. The negative button shares this listener and lands in the
            // default branch.
            switch (which)
            {
            case -1:
              // The stored request code is passed through, so onRequestPermissionsResult can map
              // it back to a sound type.
              ActivityCompat.requestPermissions(Audio272147.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio272147.this.pendingRequestCode);
              return;
            default:
              Audio272147.this.pendingRequestCode = -1;
              Audio272147.this.pendingTrackIndex = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            Audio272147.this.pendingRequestCode = -1;
            Audio272147.this.pendingTrackIndex = -1;
          }
        });
        return;
      }
      // Without a rationale, the permission is requested directly, using the caller's request
      // code.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      return;
    }
    // Request codes 1, 2 and 3 become sound types 1, 2 and 4, the values getSoundTypeName accepts.
    // For example, the alarm entry arrives as request 3 and calls startSetRingtone(index, 4).
    switch (requestCode)
    {
    case 1:
      startSetRingtone(trackIndex, 1);
      break;
    case 2:
      startSetRingtone(trackIndex, 2);
      break;
    case 3:
      startSetRingtone(trackIndex, 4);
      break;
    default:
      break;
    }
    // The request is complete, so nothing is left pending for a later permission result.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist, passing on the maximum age
   * it may have. The outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.obviZo.Audio272147.PlaylistManager.action.LOAD", null, this, Audio272147_PlaylistManager.class);
    intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272147_playlist.json");
    intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track info fields for a live stream. Real info, compared by reference with
   * TrackInfo2.empty(), appends the song title after a blank line: "Station", then two separators,
   * then "Song". It also builds five status lines: online or offline (non-zero streamStatus counts
   * as online), current and unique listeners, peak, maximum and bitrate.
   */
  static void fillStreamInfo(Audio272147 audio, AudioItem item, TrackInfo2 info)
  {
    String shoutcast;
    if ((info != null) && (info != TrackInfo2.empty()))
    {
      String separator = System.getProperty("line.separator");
      audio.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
        .append(audio.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
        .append(audio.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
        .append(audio.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
        .append(audio.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
        .append(audio.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      audio.trackInfoTitle = item.title;
      shoutcast = "";
    }
    audio.trackInfoShoutcast = shoutcast;
    // Streams have no artist, album or year here; the empty strings make onPrepareDialog hide
    // those rows.
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoDescription = item.description;
  }

  /**
   * Delivers fetched track info. The task and pending item are cleared first, so a later
   * onSaveInstanceState does not save a fetch that has finished. The dialog swap is posted to the
   * handler.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo2 info)
  {
    this.infoTask = null;
    this.pendingItem = null;
    if (this.handler != null)
    {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not just dismissed, so its cancel listener and state
          // are rebuilt the next time it is shown. The scroll offset is reset so a new track
          // starts at the top.
          Audio272147.this.removeDialog(3);
          Audio272147.fillStreamInfo(Audio272147.this, item, info);
          Audio272147.this.trackInfoScrollY = 0;
          Audio272147.this.showingTrackInfo = true;
          Audio272147.this.showDialog(2);
          Audio272147.this.isNewFailedUrl(item.url);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and any other mode draw the shuffle icon in the idle secondary colour; SHUFFLE
   * tints it with the primary colour to show it is on.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      switch (shuffleMode)
      {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the mode to both the activity's playlist and the service's, saves it, and optionally
   * shows a toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      // Only SHUFFLE reorders the list; switching to SEQUENTIAL just changes the mode.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        this.playlist.shuffle();
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // When both sides hold the same instance, hasSameOrder holds after the shuffle above, so the
      // list is not shuffled a second time. A separate service playlist is shuffled only if its
      // order differs from the activity's, or if there is no activity playlist.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((this.playlist == null) || (!servicePlaylist.hasSameOrder(this.playlist))))
        servicePlaylist.shuffle();
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getSavedShuffleMode reads the new value straight away.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OFF draws the plain repeat icon in the secondary colour, ONE_TRACK draws the repeat-one icon
   * in the primary colour, and ALL_TRACKS draws the plain icon in the primary colour.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      switch (repeatMode)
      {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }

  /**
   * Applies the repeat mode to the service and to the activity's playlist, updates the icon and
   * saves it under REPEAT_MODE; a toast is shown only when the message is non-empty.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null)
      this.audioService.setRepeatMode(repeatMode);
    if (this.playlist != null)
      this.playlist.repeatMode = repeatMode;
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPlayerPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * OK and Cancel share one click listener that tells them apart by button index. Back or a touch
   * outside reaches only the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when playback is running and the service holds this screen's
   * playlist; otherwise play shows. The buttons are swapped with GONE (8), so they share one slot.
   * Both views are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = playing && isCurrentPlaylistPlaying();
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
    {
      if (showPause)
        this.playButton.setVisibility(8);
      else
        this.playButton.setVisibility(0);
    }
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
    {
      if (showPause)
        this.pauseButton.setVisibility(0);
      else
        this.pauseButton.setVisibility(8);
    }
  }

  static boolean shouldUpdatePlaybackUi()
  {
    return true;
  }

  /**
   * False without a cache service or with a null or empty path; otherwise it checks that a file
   * exists at the path the cache service resolves from the name.
   */
  static boolean isCachedFileAvailable(Audio272147 audio, String path)
  {
    return (audio.cacheService != null) && (path != null) && (path.length() > 0) && new File(audio.cacheService.getFilePath(path)).exists();
  }

  /**
   * True for any non-null URL that differs from lastFailedUrl, including when lastFailedUrl is
   * null.
   */
  private boolean isNewFailedUrl(String url)
  {
    return (url != null) && (!url.equals(this.lastFailedUrl));
  }

  /**
   * Used for both positions and durations from the service, in the same units as the seek bar's
   * progress and max.
   */
  static String formatSeconds(int seconds)
  {
    return TimeFormatter.format(seconds);
  }

  /**
   * First step of setting a sound when the app may not write system settings. After the user
   * confirms, the system write-settings screen for this package opens with request code 50, and
   * onActivityResult resumes from the pending fields. Declining or cancelling clears them.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.obviZo"));
          Audio272147.this.startActivityForResult(intent, 50);
          return;
        default:
          Audio272147.this.pendingRequestCode = -1;
          Audio272147.this.pendingTrackIndex = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialogInterface)
      {
        Audio272147.this.pendingRequestCode = -1;
        Audio272147.this.pendingTrackIndex = -1;
      }
    });
  }

  /**
   * Entry point through which listener classes hand their results to showTrackInfo.
   */
  static void onTrackInfoReady(Audio272147 audio, AudioItem item, TrackInfo2 info)
  {
    audio.showTrackInfo(item, info);
  }

  // Hands the given playlist to the audio service, keeping the service's current track where possible.
  static void syncServicePlaylist(Audio272147 audio, Playlist playlist)
  {
    // Nothing happens unless both the service and the new playlist exist.
    if ((audio.audioService != null) && (playlist != null))
    {
      Playlist servicePlaylist = audio.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.getLock();
        // When the service's playlist is the one shown, index reconciliation is skipped, but
        // its playback state is still copied below.
        if (servicePlaylist != audio.playlist)
        {
          // A playlist that isn't the same as the service's is not handed over, so the service
          // keeps playing its own.
          if (!servicePlaylist.isSamePlaylist(playlist))
            return;
          // The service's index is used only if it still points at the item the service is
          // playing; otherwise that item is searched for in the new playlist, first as an item,
          // then by URL. For example, a reloaded list with the playing track at position 3 gets
          // index 3.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audio.audioService.getCurrentItem())))
          {
            AudioItem currentItem = audio.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = playlist.indexOf(currentItem);
              // The URL lookup catches an entry that equals the playing track by address but not
              // as an item.
              if (index == -1)
                index = playlist.indexOf(currentItem.url);
            }
            else
            {
              index = -1;
            }
          }
          // A result of -1 or an out-of-range index leaves the new playlist's own current index
          // unchanged.
          if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        }
        // The service's state is copied, so row highlighting and savePosition see the real
        // playback state.
        playlist.playbackState = audio.audioService.getState();
      }
      // The handover also happens when the service had no playlist at all.
      audio.audioService.setPlaylist(playlist);
      audio.audioService.trackIndex = 0;
    }
  }

  /**
   * The toast is created lazily with empty text and LENGTH_SHORT; later calls only change its text
   * and show it again.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  static boolean isLoggingEnabled()
  {
    return false;
  }

  /**
   * Colours the controls. -1 means no colour was given, so the primary text colour of the toolbar
   * theme is used. If that theme is missing, primaryColor keeps its previous value.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
        this.primaryColor = color;
      }
    }
    else
    {
      this.primaryColor = color;
    }
    // The secondary colour starts equal to the primary, then is derived from the primary through
    // the toolbar theme when one exists.
    this.secondaryColor = this.primaryColor;
    int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
    // Play, pause, prev, next, the title and both times use the primary colour.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
      playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
      pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    TextView trackTitle = (TextView)findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(this.primaryColor);
    TextView timeCurrent = (TextView)findViewById(R.id.time_current);
    if (timeCurrent != null)
      timeCurrent.setTextColor(this.primaryColor);
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null)
      prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null)
      nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    // The indicators are reset to the idle colour here; updateShuffleIcon and updateRepeatIcon
    // tint the active ones.
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
      shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null)
      repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
    TextView timeTotal = (TextView)findViewById(R.id.time_total);
    if (timeTotal != null)
      timeTotal.setTextColor(this.primaryColor);
  }

  /**
   * Validates before starting SetRingtoneService, checking in order: storage mounted, playlist
   * present, index valid, item not live, and a phone radio for ringtones. Each failure shows a
   * long toast naming the problem and returns. The service's result arrives as a RINGTONE_SET or
   * ERROR broadcast.
   */
  private void startSetRingtone(int trackIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item;
    if (this.playlist.isValidIndex(trackIndex))
      item = this.playlist.getItem(trackIndex);
    else
      item = null;
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    // A live stream has no fixed file to copy, so it cannot be used as a sound.
    if (item.streamType.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    // Only type 1 (ringtone) needs telephony; notification and alarm sounds are allowed on devices
    // without a phone radio.
    if ((!hasTelephonyPhone()) && (ringtoneType == 1))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null)
      this.totalTimeView = (TextView)findViewById(R.id.time_total);
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  static boolean shouldShowNowPlayingText()
  {
    return true;
  }

  /**
   * Makes the index current on the activity's playlist and asks the service to play it. Nothing is
   * sent if the adapter has no item at that index or the service is not bound.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null)
      this.playlist.setCurrentIndex(index);
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
    if ((item != null) && (this.audioService != null))
    {
      // The activity's playlist is handed over with auto-play off, so the service plays exactly
      // the requested index.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.trackIndex = 0;
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next updatePlaybackUi treat the title as unset
      // and fetch the now-playing text.
      this.titleView = null;
      // When no binding exists, the same play intent is bound; the connection callback then
      // refreshes the UI.
      if (!this.serviceBound)
      {
        this.bindingInProgress = true;
        bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)findViewById(R.id.time_current);
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  static boolean isCacheEnabled()
  {
    return false;
  }

  /**
   * Lower-cases "Audio" and appends "_event", giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps sound types 1, 2 and 4 to their display names. Any other value throws, for example 3
   * gives "Invalid type: 3", which is why alarm request code 3 is converted to 4 before use.
   */
  private String getSoundTypeName(int ringtoneType)
  {
    int resId;
    if (ringtoneType != 4)
    {
      switch (ringtoneType)
      {
      case 1:
        resId = R.string.ringtone;
        break;
      case 2:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * statusText is updated even when the view cannot be found, so saved state and comparisons still
   * see the latest title.
   */
  private void setTrackTitle(String title)
  {
    this.statusText = title;
    if (this.titleView == null)
      this.titleView = (TextView)findViewById(R.id.track_title);
    if (this.titleView != null)
      this.titleView.setText(title);
  }

  /**
   * Starts a rebuild of the playlist from the resource arrays. An empty playlist with the fixed
   * id, the current modes and this class as owner is set as the manager's current playlist. The
   * manager expands it from the file, title, description and type arrays and saves the result to
   * JSON. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.obviZo.Audio272147.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio272147_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio272147/playlist_32";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    Audio272147_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio272147_track_files);
    intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio272147_track_titles);
    intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio272147_track_descriptions);
    intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio272147_track_types);
    intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272147_playlist.json");
    intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Binds the current playlist to the list, restores the saved scroll position, and handles any
   * pending auto-play.
   */
  private void updatePlaylistView()
  {
    if (this.recyclerView == null)
      return;
    // The first call creates the adapter with this activity as item click listener and context
    // menu creator; later calls only swap the playlist.
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio272147));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(this.playlist);
    }
    restoreListPosition();
    if ((this.playlist != null) && (this.audioService != null))
    {
      // The auto-play request is consumed even when it is not played.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        // Playback is started only when the service is stopped, or paused on a different playlist,
        // so playback already under way on this playlist is never interrupted.
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      }
      else
      {
        // With nothing requested, the method returns here, leaving autoPlayFirst false as it
        // already was.
        if (!this.autoPlayFirst)
          return;
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(0);
      }
      this.autoPlayFirst = false;
    }
  }

  /**
   * Private preferences under a fixed name, shared by every screen that opens the same name; they
   * hold the shuffle and repeat modes.
   */
  private SharedPreferences getPlayerPreferences()
  {
    return getSharedPreferences("com.obviZo.AudioActivity", 0);
  }

  /**
   * The saved preference wins. getSavedRepeatMode returns OFF when nothing is saved, so the
   * playlist and service fallbacks apply only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null)
        repeatMode = this.playlist.repeatMode;
      else if (this.audioService != null)
        repeatMode = this.audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  /**
   * Same order as getRepeatMode: saved preference, then the playlist, then the service, then
   * SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }
    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    // valueOf throws IllegalArgumentException if the stored text is not the name of a constant.
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getPlayerPreferences();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Reads the first visible row saved by savePosition from this activity's own preferences,
   * defaulting to row 0.
   */
  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null)
    {
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Saves the first fully visible row, and the playlist's state and current index when a playlist
   * exists.
   */
  private void savePosition()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example when one tall row fills the screen, so row 0
      // is saved instead.
      if (position == -1)
        position = 0;
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          // commit is synchronous, so the position is on disk before expandPlaylist runs or the
          // activity leaves the foreground.
          editor.commit();
        }
      }
    }
  }

  /**
   * Looks the seek bar up again if onStop dropped it, then zeroes the bar and the time label.
   */
  static void resetProgress(Audio272147 audio)
  {
    if (audio.seekBar == null)
      audio.seekBar = (SeekBar)audio.findViewById(R.id.seekbar);
    if (audio.seekBar != null)
      audio.seekBar.setProgress(0);
    audio.setCurrentTime("0:00");
  }

  /**
   * True whenever the service holds the same playlist as this screen, whatever its playback state.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }

  /**
   * Before API 23, writing system settings needs no runtime grant, so the check passes.
   */
  private boolean canWriteSettings()
  {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephonyPhone()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    // A missing TelephonyManager counts as capable; phone type 0 means the device has no voice
    // radio.
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  static void startBlinking(Audio272147 audio)
  {
    if (audio.blinkTask != null)
      audio.blinkTask.start();
  }

  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expanding the refresh action's view shows progress. If the menu does not exist yet, the
   * request is remembered for onCreateOptionsMenu.
   */
  private void startRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.startProgressWhenReady = false;
    }
    else
    {
      this.startProgressWhenReady = true;
    }
  }

  /**
   * The deferred request is cleared too, so a menu created later does not start a stale animation.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    this.startProgressWhenReady = false;
  }

  /**
   * Redraws the seek bar, times, title and buttons from the service.
   */
  private void updatePlaybackUi()
  {
    // The view is looked up on every call because onStop sets seekBar to null.
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null)
    {
      // Without a service on this playlist, everything is reset to the idle no_track state and the
      // list is redrawn so no row looks current.
      if ((this.audioService == null) || (!isCurrentPlaylistPlaying()))
      {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      this.seekBar.setEnabled(true);
      // Max, position and duration are read only once the service is prepared; before that only
      // the progress is zeroed.
      if (this.audioService.isPrepared())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is replaced only when it is unset or still no_track, so a title already set
        // from a broadcast is kept.
        if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track))))
          setTrackTitle(this.audioService.getNowPlayingText());
        int position = this.audioService.getCurrentPosition();
        String currentTime;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          currentTime = formatSeconds(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          currentTime = "0:00";
        }
        setCurrentTime(currentTime);
        int duration = this.audioService.getDuration();
        setTotalTime(duration != -1 ? formatSeconds(duration) : "0:00");
        // Polling restarts only while playing; progressUpdater then keeps itself going.
        if (this.audioService.isPlaying())
          this.seekBar.postDelayed(this.progressUpdater, 1000L);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      // The listener is installed again on each call. It seeks only when the service is still on
      // this playlist at the time of the drag, but the time label follows the drag either way.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if ((fromUser) && (Audio272147.this.audioService != null))
          {
            if (Audio272147.this.isCurrentPlaylistPlaying())
              Audio272147.this.audioService.seekTo(progress);
            Audio272147.this.setCurrentTime(Audio272147.formatSeconds(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar)
        {
        }
      });
      // The buttons follow the service's own playing flag once the screen is on its playlist.
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Sets the activity's playlist as the manager's current one, then asks the manager to write it
   * to the JSON file that loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.obviZo.Audio272147.PlaylistManager.action.SAVE", null, this, Audio272147_PlaylistManager.class);
    intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272147_playlist.json");
    Audio272147_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  /**
   * Refreshes both indicators from the resolved modes (saved, playlist, service or default).
   */
  static void updateModeIcons(Audio272147 audio)
  {
    audio.updateShuffleIcon(audio.getShuffleMode());
    audio.updateRepeatIcon(audio.getRepeatMode());
  }

  /**
   * The time view is made VISIBLE again, so stopping mid-blink never leaves it hidden.
   */
  private void stopBlinking()
  {
    if ((this.blinkTask != null) && (this.currentTimeView != null))
    {
      this.blinkTask.stop();
      this.currentTimeView.setVisibility(0);
    }
  }

  /**
   * Negative positions (such as RecyclerView's -1 for no position) are ignored.
   */
  @Override
  public final void onItemClick(int position)
  {
    if (position < 0)
      return;
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu entry uses the row position as its item id and the action as its group id (6 track
   * info, 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes the pair.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // PlaylistAdapter adds the per-track playback and cache entries, whose groups
        // onContextItemSelected handles as 11 to 19.
        PlaylistAdapter.addTrackItems(menu, item, position);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only on devices with a phone radio, matching the check in
      // startSetRingtone.
      if ((this.allowRingtone) && (hasTelephonyPhone()))
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (this.allowNotificationSound)
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (this.allowAlarmSound)
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (this.allowShare)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio272147_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  /**
   * Reachability is decided by the shared static helper.
   */
  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code requestWriteSettings uses for the system write-settings screen.
    if (requestCode == 50)
    {
      // The screen returns no useful result, so the permission itself is checked again. If
      // granted, a pending request moves on to the storage permission step; otherwise it is
      // dropped.
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingTrackIndex != -1))
          setSoundAfterPermission(this.pendingRequestCode, this.pendingTrackIndex);
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Handles the transport and mode buttons registered in onCreate.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
      switch (view.getId())
      {
      case R.id.play:
        if (this.audioService != null)
        {
          // Play hands the activity's playlist to the service and plays its current index, or 0
          // when there is no playlist.
          this.audioService.setPlaylist(this.playlist);
          this.audioService.trackIndex = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.obviZo.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        return;
      // Pause and stop go to whatever the service is playing, even a different playlist.
      case R.id.pause:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        return;
      case R.id.stop:
        if (this.audioService != null)
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        return;
      case R.id.prev:
        // When the service is on this playlist it moves the track. Otherwise only the activity's
        // playlist moves, and the list is redrawn to show the new current row.
        if (isCurrentPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      // Mirrors prev, moving forward as a manual advance.
      case R.id.next:
        if (isCurrentPlaylistPlaying())
        {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null)
        {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return;
      case R.id.indicator_shuffle:
        // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        return;
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
        default:
          break;
        }
        break;
      }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // -1 marks an entry that is not a track row, so it goes to the superclass.
    if (itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      // Group 6 (track info) is handled after the switch; all other groups pick their action here.
      if (groupId != 6)
      {
        switch (groupId)
        {
        // Setting a sound first needs permission to write system settings, then storage
        // permission; both steps carry the request code and track index.
        case 1:
          if (this.allowRingtone)
          {
            if (canWriteSettings())
              setSoundAfterPermission(1, itemId);
            else
              requestWriteSettings(1, itemId);
          }
          break;
        case 2:
          if (this.allowNotificationSound)
          {
            if (canWriteSettings())
              setSoundAfterPermission(2, itemId);
            else
              requestWriteSettings(2, itemId);
          }
          break;
        case 3:
          if (this.allowAlarmSound)
          {
            if (canWriteSettings())
              setSoundAfterPermission(3, itemId);
            else
              requestWriteSettings(3, itemId);
          }
          break;
        // Share builds text from the item. Empty text falls back to "listening to" plus the app
        // name.
        case 4:
          if (this.allowShare)
          {
            Intent shareIntent = null;
            if (this.playlist != null)
            {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null)
              {
                String text = buildListeningText(item);
                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            if (shareIntent != null)
              startActivity(shareIntent);
          }
          break;
        // Group 11 downloads a remote, non-live track and plays it when the download is done. The
        // cache service receives a PendingIntent wrapping the play intent.
        case 11:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if ((item != null) && (item.isRemote()) && (!item.streamType.isLive()))
            {
              // Each PendingIntent gets a fresh request code. With flags 0, a PendingIntent
              // matching an earlier one would be reused with its old extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = this.playlist;
              String title = item.title;
              Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
                playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", currentPlaylist.id);
              // The play intent carries the manager's action prefix and a PendingIntent for
              // loading the saved playlist, so the service can load the playlist before playing.
              playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272147_PlaylistManager.getActionPrefix());
              if ((title != null) && (!title.isEmpty()))
                playIntent.putExtra("com.obviZo.extra.TITLE", title);
              Intent loadIntent = Audio272147_PlaylistManager.createLoadIntent(this, "Audio272147_playlist.json");
              playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null)
              {
                // A bound cache service is called directly; otherwise it is started with an intent
                // carrying the same URL, auto-play flag and PendingIntent.
                if (this.cacheService != null)
                {
                  this.cacheService.download(item.url, false, true, autoplayIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                  downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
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
        // Group 12 downloads without playing, and only when the track is absent when the service
        // is bound.
        case 12:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if ((item != null) && (item.isRemote()) && (!item.streamType.isLive()))
            {
              if (this.cacheService == null)
              {
                Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              else
              {
                this.cacheService.downloadIfAbsent(item.url);
              }
            }
          }
          break;
        // Group 13 cancels a download, and only through a bound cache service.
        case 13:
          if ((this.playlist != null) && (this.cacheService != null))
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
              this.cacheService.cancelDownload(item.url);
          }
          break;
        // Groups 14 and 15 both start playback of the row.
        case 14:
        case 15:
          playTrack(itemId);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        case 16:
          // Pause and stop act only when the row is the current track of the playlist the service
          // holds.
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
          {
            this.audioService.trackIndex = 0;
            this.audioService.setAutoPlay(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        // Group 18 resets progress: the current track seeks to 0, and the saved progress for the
        // row's URL is zeroed when the cache service is bound. The list is redrawn only if
        // something changed.
        case 18:
          if ((this.audioService != null) && (this.playlist != null))
          {
            boolean changed = false;
            if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
            {
              this.audioService.trackIndex = 0;
              this.audioService.setAutoPlay(false);
              this.audioService.seekTo(0);
              if (this.cacheService != null)
                this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
              changed = true;
            }
            else if (this.cacheService != null)
            {
              this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
              changed = true;
            }
            if (changed)
            {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;
        // Group 19 deletes the cached file, directly or through a DELETE intent when not bound.
        case 19:
          if (this.playlist != null)
          {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null)
            {
              if (this.cacheService == null)
              {
                Intent deleteIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.obviZo.extra.FROM_URI", item.url);
                startService(deleteIntent);
              }
              else
              {
                this.cacheService.deleteCached(item.url);
              }
            }
          }
          break;
        // Unknown groups go to the superclass.
        default:
          return super.onContextItemSelected(menuItem);
        }
      }
      else if (this.playlist != null)
      {
        // Track info: the item is stored, and the progress dialog is shown; its onPrepareDialog
        // starts the fetch.
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Builds the controls and the list, restores saved state, and obtains the playlist directly or
   * through the manager. Binding happens later, in onStart.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    // The local broadcast manager is needed before onStart registers the receivers.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio272147_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated controls keep the id their layout gives them.
      stub.setInflatedId(-1);
      if (stub.inflate() == null)
        stub.setVisibility(8);
    }
    if (this.playButton == null)
      this.playButton = (ImageButton)findViewById(R.id.play);
    if (this.playButton != null)
      this.playButton.setOnClickListener(this);
    if (this.pauseButton == null)
      this.pauseButton = (ImageButton)findViewById(R.id.pause);
    if (this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // The list and its layout manager must exist before any updatePlaylistView or playTrack,
    // because both use recyclerView without a null check.
    this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeColor == -1)
      this.themeColor = AppUtils.getAccentColor(this);
    boolean restoringTrackInfo;
    if (bundle != null)
    {
      restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = restoringTrackInfo;
      this.lastFailedUrl = bundle.getString("LastBad7Html");
      // A saved pending item means a fetch was interrupted; it counts as restoring track info.
      this.pendingItem = bundle.getParcelable("GettingTrackInfo");
      if (this.pendingItem != null)
        restoringTrackInfo = true;
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null)
        setTrackTitle(this.statusText);
      this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      // An AutoPlayTrack extra of -1 means no track is requested.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.autoPlayFirst = false;
    // If the manager is idle, an expandable playlist is loaded from JSON, and any other playlist
    // is built at once from the arrays. If the manager is busy, its broadcast will deliver the
    // playlist, so only the flags and animation are restored.
    if (!Audio272147_PlaylistManager.isLoadingOrExpanding(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272147_track_types, R.array.Audio272147_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // 86400000 ms is 24 hours. A max age of 0 is passed instead while track info is shown or
        // being restored.
        loadPlaylist((!this.showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio272147/playlist_32";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio272147_track_files, R.array.Audio272147_track_titles, R.array.Audio272147_track_descriptions, R.array.Audio272147_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.ownerName = getClass().getName();
        this.playlist = trackBuilder.build();
        updatePlaylistView();
      }
    }
    else
    {
      if (bundle == null)
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio272147_track_types, R.array.Audio272147_track_files);
      if (Audio272147_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
    // 3 is the music stream, so the volume keys change playback volume on this screen.
    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      this.displayRotation = display.getRotation();
    // Default colours apply until onToolbarSwatchReady supplies the toolbar's colours.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info view and dialog 3 is the progress dialog shown while info is
   * fetched. The contents of both are set in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio272147.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio272147.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      // Cancelling stops the fetch and removes the dialog, so the next request builds a fresh one
      // and starts a new task.
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio272147.this.infoTask != null)
          {
            Audio272147.this.infoTask.cancel(true);
            Audio272147.this.infoTask = null;
            Audio272147.this.pendingItem = null;
            Audio272147.this.removeDialog(3);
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
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // 2 is show-as-action always, so share appears in the toolbar with its own icon.
    if (this.allowShareAction)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(2);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists, and a deferred animation request
    // starts now that the item exists.
    if (this.needRefreshAction)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Stops the fetch and the blinking, and drops the service and pending item references.
   */
  @Override
  public void onDestroy()
  {
    if (this.infoTask != null)
    {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    if (blinkTask != null) blinkTask.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    // The scroll position is saved before the rebuild, so it can be restored when the expanded
    // playlist is shown.
    case R.id.refresh:
      savePosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat items are handled only when a playlist exists; otherwise the superclass sees
    // them.
    case R.id.repeat_mode_all:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share:
    {
      String text = "";
      // A prepared service supplies the now-playing text (unless it is no_track), and its URL when
      // remote. Without one, the playlist's current item is used through buildListeningText.
      if ((this.audioService != null) && (this.audioService.isPrepared()))
      {
        String trackTitle = this.audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
          text = getString(R.string.listening_to, trackTitle);
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote()))
        {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : text;
      Intent intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(intent);
      handled = true;
      break;
    }
    // handled stays false for the shuffle items, so the superclass also receives them.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (this.audioService != null)
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // Items not handled here are passed to the superclass.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  /**
   * The list position is saved every time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePosition();
    this.retainingConfig = false;
  }

  /**
   * Fills dialog 2 from the trackInfo fields, or starts the fetch behind dialog 3. It runs each
   * time a dialog is shown, including after recreation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each optional row (artist, album, year, stream status, description) shows its heading,
      // divider and text only when the text is non-empty; otherwise all three are GONE.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(0);
          if (artistLine != null)
            artistLine.setVisibility(0);
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(0);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(8);
          if (artistLine != null)
            artistLine.setVisibility(8);
          if (artistText != null)
            artistText.setVisibility(8);
        }

        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(0);
          if (albumLine != null)
            albumLine.setVisibility(0);
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(0);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(8);
          if (albumLine != null)
            albumLine.setVisibility(8);
          if (albumText != null)
            albumText.setVisibility(8);
        }

        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(0);
          if (yearLine != null)
            yearLine.setVisibility(0);
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(0);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(8);
          if (yearLine != null)
            yearLine.setVisibility(8);
          if (yearText != null)
            yearText.setVisibility(8);
        }

        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(0);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(0);
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(0);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(8);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(8);
          if (shoutcastText != null)
            shoutcastText.setVisibility(8);
        }

        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(0);
          if (descriptionLine != null)
            descriptionLine.setVisibility(0);
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(0);
            // The scroll is posted, so it runs after the text has been laid out and the saved
            // offset can be reached.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio272147.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(8);
          if (descriptionLine != null)
            descriptionLine.setVisibility(8);
          if (descriptionText != null)
            descriptionText.setVisibility(8);
        }
      }
    }
    else if (id == 3)
    {
      // Dialog 3 fetches info for pendingItem with one of three tasks, chosen by item kind.
      AudioItem item = this.pendingItem;
      if (item != null)
      {
        // A live stream whose URL is not lastFailedUrl gets a stream metadata fetch; the failed
        // URL is shown at once with empty info.
        if (item.streamType.isLive())
        {
          if (isNewFailedUrl(item.url))
          {
            this.pendingItem = item;
            Audio272147TrackDownloadListener callback = new Audio272147TrackDownloadListener(this, item);
            MetadataTask2 task = new MetadataTask2(callback);
            this.infoTask = task;
            task.execute(new String[] { item.url });
            return;
          }
          showTrackInfo(item, TrackInfo2.empty());
          return;
        }
        this.pendingItem = item;
        TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
        // A bundled asset is opened from the playlist's folder; for example folder "music" and url
        // "a.mp3" give "music/a.mp3". With no folder, or an empty one, the url is used alone.
        if (item.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(callback);
          this.infoTask = task;
          try
          {
            String fileName = item.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // If the asset cannot be opened, the fetch state is cleared and a fallback runnable is
            // posted with the item.
            e.printStackTrace();
            this.infoTask = null;
            this.pendingItem = null;
            if (this.handler != null)
              this.handler.post(new TrackInfoFallbackRunnable(this, item));
            return;
          }
        }
        // Any other item is fetched by URL.
        MetadataTask task = new MetadataTask(callback);
        this.infoTask = task;
        task.execute(new String[] { item.url });
        return;
      }
      // With no pending item there is nothing to fetch, so a TrackInfoFailedRunnable is posted.
      if (this.handler != null)
        this.handler.post(new TrackInfoFailedRunnable(this));
    }
  }

  /**
   * Checks the submenu entries that match the current modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Completes the storage permission step. If granted (0), the stored track gets the sound type
   * matching the request code, with alarm code 3 becoming type 4. Pending state is cleared whether
   * or not the grant succeeded.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        startSetRingtone(this.pendingTrackIndex, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        startSetRingtone(this.pendingTrackIndex, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        startSetRingtone(this.pendingTrackIndex, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, the manager's last status decides the next step when the activity
   * returns.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (this.playlistExpandable)
    {
      AdManager.reset();
      // EXPANDED runs the expansion again; SAVED reloads from JSON with a 24 hour max age.
      PlaylistStatus status = Audio272147_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that state is being retained for a configuration change; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the pending fetch, the dialog contents and the refresh flags under the keys that
   * onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", this.pendingItem);
    bundle.putString("LastBad7Html", this.lastFailedUrl);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // known value is saved.
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    // The bind is started only once; bindingInProgress covers the time until the connection
    // callback runs.
    if ((!this.serviceBound) && (!this.bindingInProgress))
    {
      this.bindingInProgress = true;
      // The START action with player type 0 is the intent used for the bind.
      Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheBound takes the bindService result, so a failed bind is tried again on the next start.
    if (!cacheBound)
    {
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered at most once per start, through the local broadcast manager, so
    // it only sees broadcasts sent from within this app.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
      filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
      filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
      filter.addAction("com.obviZo.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null)
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.obviZo.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null)
        this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
    }
    if (this.playlistReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.obviZo.Audio272147.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null)
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
    }
    // Refreshes the controls from whatever service is already bound; a new binding refreshes again
    // when it connects.
    updatePlaybackUi();
  }

  /**
   * Undoes onStart: the playlist is saved, the sync stops, both services are unbound and all
   * receivers are unregistered.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding, so two
    // writes do not overlap.
    if ((this.playlistExpandable) && (!Audio272147_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylist();
    if (this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }
    // A pending bind is also unbound, so the connection does not outlive the stop.
    if (this.serviceBound || this.bindingInProgress)
    {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.bindingInProgress = false;
    }
    if (cacheBound)
    {
        unbindService(cacheConnection);
        cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are dropped, so they are looked up again after the next start.
    this.titleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means no background colour; the controls strip keeps its current background.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
        layout.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(foregroundColor);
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

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.obviZo.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Applies playlist manager results: loaded or expanded playlists replace the activity's, a
   * missing save triggers an expansion, and an expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Stays true only if the service holds no playlist or one matching the activity's old
      // playlist. A null service sets it false, which also guards the setPlaylist call below.
      boolean updateService = true;
      if ("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        if ((Audio272147.this.audioService == null) || ((Audio272147.this.audioService.getPlaylist() != null) && (!Audio272147.this.audioService.getPlaylist().isSamePlaylist(Audio272147.this.playlist))))
          updateService = false;
        // The modes are read before the playlist is replaced, so the user's settings carry over to
        // the loaded playlist.
        Playlist.RepeatMode repeatMode = Audio272147.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio272147.this.getShuffleMode();
        Playlist loadedPlaylist = Audio272147_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio272147.this.playlist = loadedPlaylist;
          Audio272147.this.playlist.repeatMode = repeatMode;
          Audio272147.this.playlist.shuffleMode = shuffleMode;
          // The service's current track is carried into the new list before the list is shown and
          // saved.
          Audio272147.syncServicePlaylist(Audio272147.this, Audio272147.this.playlist);
          Audio272147.this.updatePlaylistView();
          Audio272147.updateModeIcons(Audio272147.this);
          Audio272147.this.savePlaylist();
          if (updateService)
          {
            Audio272147.this.audioService.setPlaylist(Audio272147.this.playlist);
            Audio272147.this.audioService.trackIndex = 0;
          }
          Audio272147.shouldUpdatePlaybackUi();
          Audio272147.this.updatePlaybackUi();
          Audio272147.isLoggingEnabled();
          if ((Audio272147.this.audioService != null) && (Audio272147.this.isCurrentPlaylistPlaying()) && (Audio272147.this.audioService.getState() == AudioService.PlaybackState.Paused))
            Audio272147.startBlinking(Audio272147.this);
          Audio272147.isCacheEnabled();
        }
        return;
      }
      // No saved playlist exists, so it is rebuilt from the resource arrays.
      if ("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio272147.this.expandPlaylist();
        return;
      }
      // Same handling as PLAYLIST_LOADED without the save, since expandPlaylist asked the manager
      // to save after expanding.
      if ("com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio272147.this.audioService == null) || ((Audio272147.this.audioService.getPlaylist() != null) && (!Audio272147.this.audioService.getPlaylist().isSamePlaylist(Audio272147.this.playlist))))
          updateService = false;
        Playlist.RepeatMode repeatMode = Audio272147.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio272147.this.getShuffleMode();
        Playlist expandedPlaylist = Audio272147_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio272147.this.playlist = expandedPlaylist;
          Audio272147.this.playlist.repeatMode = repeatMode;
          Audio272147.this.playlist.shuffleMode = shuffleMode;
          Audio272147.syncServicePlaylist(Audio272147.this, Audio272147.this.playlist);
          Audio272147.this.updatePlaylistView();
          Audio272147.updateModeIcons(Audio272147.this);
          if (updateService)
          {
            Audio272147.this.audioService.setPlaylist(Audio272147.this.playlist);
            Audio272147.this.audioService.trackIndex = 0;
          }
          Audio272147.isCacheEnabled();
        }
        Audio272147.this.stopRefreshAnimation();
        return;
      }
      // Only ERROR broadcasts are acted on here; an ERROR_EXPANDING status stops the animation. An
      // unknown status name makes valueOf throw.
      if ((!"com.obviZo.Audio272147.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.obviZo.Audio272147.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING:
            Audio272147.this.stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Audio272147.isCacheEnabled();
    }
  }

  /**
   * Applies AudioService broadcasts to the controls, but only while the service holds this
   * screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio272147.this.isCurrentPlaylistPlaying())
        return;
      if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
      {
        String stateName = intent.getStringExtra("com.obviZo.extra.STATE");
        intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or unknown.
        switch (AudioService.PlaybackState.valueOf(stateName))
        {
        // Preparing already shows pause, zeroes progress and shows the now-playing text.
        case Preparing:
          if (Audio272147.this.audioService != null)
            Audio272147.this.setTrackTitle(Audio272147.this.audioService.getNowPlayingText());
          Audio272147.this.updatePlayPauseButtons(true);
          Audio272147.this.stopBlinking();
          if (Audio272147.this.seekBar != null)
            Audio272147.this.seekBar.setProgress(0);
          Audio272147.this.setCurrentTime("0:00");
          break;
        // A stopped player clears a real title and leaves no_track as it is.
        case Stopped:
          Audio272147.resetProgress(Audio272147.this);
          Audio272147.this.updatePlayPauseButtons(false);
          Audio272147.this.stopBlinking();
          if ((Audio272147.this.statusText != null) && (!Audio272147.this.statusText.equals(Audio272147.this.getString(R.string.no_track))))
            Audio272147.this.setTrackTitle("");
          break;
        // Playing does a full refresh, which also restarts the position poll.
        case Playing:
          Audio272147.shouldUpdatePlaybackUi();
          Audio272147.this.updatePlaybackUi();
          Audio272147.this.updatePlayPauseButtons(true);
          Audio272147.this.stopBlinking();
          break;
        // Paused shows play and starts the blinking time.
        case Paused:
          Audio272147.this.updatePlayPauseButtons(false);
          Audio272147.startBlinking(Audio272147.this);
          break;
        default:
          break;
        }
        // Every state change redraws the list so the current row's state is updated.
        RecyclerView.Adapter adapter = Audio272147.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio272147.this.seekBar != null)
        {
          int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
          Audio272147.this.seekBar.setProgress(position);
          Audio272147.this.setCurrentTime(Audio272147.formatSeconds(position));
          return;
        }
        Audio272147.isLoggingEnabled();
        return;
      }
      if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        Audio272147.shouldShowNowPlayingText();
        String nowPlaying = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. A stopped service with a real title shows "" rather than
        // stale text.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio272147.this.audioService != null) && (Audio272147.this.audioService.getState() == AudioService.PlaybackState.Stopped) && (Audio272147.this.statusText != null) && (!Audio272147.this.statusText.equals(Audio272147.this.getString(R.string.no_track))))
            nowPlaying = "";
        }
        else
        {
          nowPlaying = Audio272147.this.getString(R.string.no_track);
        }
        Audio272147.this.setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED is ignored; ERROR shows its message in the title.
      if ((!"com.obviZo.broadcast.TRACK_CHANGED".equals(action)) && ("com.obviZo.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Audio272147.this.setTrackTitle(errorMessage);
      }
    }
  }

  // Reconciles the cache states of the playlist's items with the files on disk and the player's state.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set before execute; the background thread reads the playlist and both services from it.
     */
    Audio272147 activity;

    /**
     * Walks the playlist and corrects each item's cache record. Pinned records lose their flag
     * when caching is not allowed or the file is gone. Unpinned DOWNLOADED records get the flag or
     * fall back to NONE. With a bound audio service, queued downloads are re-requested and play
     * states are set. Returns whether anything changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist playlist = this.activity.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.activity.cacheService != null))
      {
        // Read once per run, so every item is judged by the same network rules.
        boolean cachingAllowed = NetworkState.isCacheAllowed();
        boolean downloadAllowed = NetworkState.isDownloadAllowed();
        if (this.activity.audioService != null)
        {
          boolean samePlaylist = playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // On another playlist currentItem is AudioItem.empty(); isCurrent is used only together
          // with samePlaylist, so it has no effect then.
          AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          changed = false;
          // isCancelled is checked on every item, so onStop's cancel ends the loop early.
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              boolean isCurrent = item.isSame(currentItem);
              if (this.activity.cacheService.isDownloaded(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  // A pinned entry keeps its flag only if caching is allowed and the file is still
                  // on disk.
                  if (!(cachingAllowed && Audio272147.isCachedFileAvailable(this.activity, cacheItem.fileName)))
                  {
                    this.activity.cacheService.setFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED entry is flagged if its file can be used and otherwise reset to
                  // NONE, so a missing file is not listed as downloaded.
                  if (cachingAllowed && Audio272147.isCachedFileAvailable(this.activity, cacheItem.fileName))
                    this.activity.cacheService.setFlag(url, true);
                  else
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued remote non-live tracks are requested again when downloads are allowed.
                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isRemote()) && (!item.streamType.isLive()))
                    this.activity.cacheService.downloadIfAbsent(item.url);
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING record that is no longer current on the service's
                  // playlist is marked STOPPED.
                  this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track takes the service's state: STREAMING or PLAYING while playing,
              // PAUSED while paused, and no change otherwise.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  service = this.activity.cacheService;
                  if (this.activity.audioService.isStreaming())
                    newState = CacheItem.CacheState.STREAMING;
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else
                {
                  if (!this.activity.audioService.isPaused())
                    continue;
                  service = this.activity.cacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setStatus(url, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without an audio service, only the pinned and DOWNLOADED records are corrected.
          int size = playlist.size();
          changed = false;
          for (int i = 0; (i < size) && (!isCancelled()); i++)
          {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
              String url = item.url;
              if (this.activity.cacheService.isDownloaded(url))
              {
                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                if (cacheItem.pinned)
                {
                  if (cachingAllowed && Audio272147.isCachedFileAvailable(this.activity, cacheItem.fileName))
                    continue;
                  this.activity.cacheService.setFlag(url, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;
                  if (cachingAllowed && Audio272147.isCachedFileAvailable(this.activity, cacheItem.fileName))
                    this.activity.cacheService.setFlag(url, true);
                  else
                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                // Reached only when a record was actually updated; the continue statements skip
                // records that were already correct.
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * The list is redrawn only for a run that was not cancelled and changed at least one record.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
