/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with play, pause,
 * previous and next buttons, a seek bar, and shuffle and repeat indicators. A second bound
 * service, AudioCacheService, handles downloads; after it connects, CacheSyncTask brings each
 * track's cache flags into line on a worker thread. The playlist is built directly from four
 * resource arrays, or loaded and expanded by Audio272125_PlaylistManager, which hands it back
 * through a static field plus a local broadcast caught by PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop undoes all of that, so service
 * references are only usable between the two. Shuffle and repeat modes persist in shared
 * preferences. Setting a track as a ringtone, notification or alarm first passes the
 * write-settings check, then the storage permission check.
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
 * Audio activity.
 */
public class Audio272125 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
   private static boolean isAudio = true;

   // sound types
   static final protected int SOUND_TYPE_RINGTONE = 1;
   /**
    * The three sound types go to SetRingtoneService as the RINGTONE_TYPE extra and are turned into
    * readable names by getSoundTypeName, which throws for any other value.
    */
   static final protected int SOUND_TYPE_NOTIFICATION = 2;
   static final protected int SOUND_TYPE_ALARM = 4;

   /**
    * Ids for the showDialog/onCreateDialog/onPrepareDialog mechanism: preparing
    * DIALOG_GETTING_TRACK_INFO starts the metadata lookup, and DIALOG_TRACK_INFO shows what the
    * lookup produced.
    */
   static final private int DIALOG_TRACK_INFO = 2;
   static final private int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * The same file name is sent with LOAD and SAVE requests, so a playlist saved in onStop is the
    * one found by the next load.
    */
   static final protected String PLAYLIST_FILE = "Audio272125_playlist.json";

   private static final String PLAYLIST_ARTIFACTS = "Audio272125/playlist_23";
   /**
    * Four parallel arrays, indexed alike per track, read by PlaylistBuilder.addTracks when the
    * playlist is built here and passed to the manager when it expands the list;
    * Playlist.isExpandable looks only at the types and files arrays.
    */
   static final private int FILES_RES_ID = R.array.Audio272125_track_files;
   static final private int TITLES_RES_ID = R.array.Audio272125_track_titles;
   static final private int DESCRIPTIONS_RES_ID = R.array.Audio272125_track_descriptions;
   static final private int PLAYER_TYPES_RES_ID = R.array.Audio272125_track_types;

   // maximum age of a saved playlist (one day)
   static final private long PLAYLIST_MAX_AGE = 86400000L;

   // request codes
   static final private int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
   /**
    * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
    * setAsSound's switch. REQUEST_WRITE_SETTINGS is an activity result code, so onActivityResult
    * can tell the settings screen returning apart from anything else.
    */
   static final private int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
   static final private int PERMISSIONS_REQUEST_SET_ALARM = 3;
   static final private int REQUEST_WRITE_SETTINGS = 50;

   // context menu groups
   static final private int ACTION_SET_RINGTONE = 1;
   /**
    * Context menu group ids. Every menu item carries the playlist position as its item id, so
    * onContextItemSelected reads the action from the group and the track from the item id.
    */
   static final private int ACTION_SET_NOTIFICATION_SOUND = 2;
   static final private int ACTION_SET_ALARM_SOUND = 3;
   static final private int ACTION_SHARE = 4;
   static final private int ACTION_PLAYLIST_TRACK_INFO = 6;
   static final private int ACTION_CACHE_HERE = 11;
   static final private int ACTION_PRELOAD_HERE = 12;
   static final private int ACTION_CANCEL_HERE = 13;
   static final private int ACTION_PLAY_HERE = 14;
   static final private int ACTION_PLAY_NEXT_HERE = 15;
   static final private int ACTION_PAUSE_HERE = 16;
   static final private int ACTION_STOP_HERE = 17;
   static final private int ACTION_BEGIN_HERE = 18;
   static final private int ACTION_CLEAR_HERE = 19;

   // saved instance state keys
   static final private String KEY_LAST_BAD_HTML = "LastBad7Html";
   /**
    * Each key is written in onSaveInstanceState and read back in onCreate, so the info dialog,
    * status text, progress state and playlist flags survive recreation.
    */
   static final private String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
   static final private String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   static final private String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
   static final private String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   static final private String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
   static final private String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
   static final private String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   static final private String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   static final private String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; // track info scroll position
   static final private String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
   static final private String KEY_STATUS_TEXT = "StatusText";
   static final private String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
   static final private String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Launch intent extras read in onCreate; AutoPlayTrackKey gives a playlist index to start as
    * soon as both the service and the playlist are ready.
    */
   static final private java.lang.String AutoPlayTrackKey = "AutoPlayTrack";
   static final private java.lang.String FromNotificationKey = "fromNotification";

   /**
    * Static, so every instance of this activity shares one helper for the parent-reachability
    * check.
    */
   private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

   private int toolbarColor;
   private String statusText;
   /**
    * Set in playerConnection.onServiceConnected and cleared in onDestroy. Binding is asynchronous,
    * so nearly every method checks it for null before use.
    */
   private AudioService audioService;
   private AudioServiceReceiver stateReceiver;
   private boolean cacheBound;
   /**
    * Set when cacheConnection connects. Context actions fall back to sending intents to
    * AudioCacheService while it is null.
    */
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * A new task is created on each cache service connection and cancelled in onStop, so at most
    * one runs per started period.
    */
   private CacheSyncTask cacheTask;
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Track whose info dialog is being prepared. It is saved in instance state, so recreation
    * during a lookup reopens the progress dialog and starts the lookup again.
    */
   AudioItem pendingItem;
   TrackInfoTask infoTask;
   /**
    * Volatile, so a value written on one thread is seen by others. isNewHtml compares stream urls
    * against it so a live stream whose status page failed is not fetched again.
    */
   volatile String lastBadHtml;
   private boolean playlistExpandable;
   /**
    * When true, track 0 is played once both the service and the playlist exist; whichever path
    * plays it clears the flag so it happens once.
    */
   private boolean resumePending;
   private boolean retaining;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Records a progress request made before the options menu existed, so onCreateOptionsMenu can
    * show the spinner later. It is also saved across recreation.
    */
   private boolean progressActive;
   /**
    * Whether the options menu keeps the refresh item. It is true only for expandable playlists,
    * because only those go through the manager.
    */
   private boolean needRefresh;
   /**
    * True while the track info dialog is open. It decides whether onSaveInstanceState records the
    * scroll position and whether onPrepareDialog fills the view.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private AdViewHolder infoLoader;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   int appNameId = -1;
   /**
    * Carry a set-sound request across the rationale dialog, the system settings screen and the
    * permission callback; -1 in either means nothing is pending.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;
   private PlayerType playbackMode = PlayerType.STREAM;
   private Toast toast = null;
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * bindRequested is true from the bindService call until onStop, while serviceBound turns true
    * only once the connection arrives. Together they prevent a second bind while one is pending
    * and decide whether onStop must unbind.
    */
   private boolean serviceBound = false;
   private boolean bindRequested = false;
   /**
    * Feature switches read when the track context menu and the options menu are built.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareInMenu = true;
   private boolean blinkVisible = false;
   /**
    * Created on the thread that builds the activity, the main thread, so runnables posted from
    * lookup callbacks run on the UI thread.
    */
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Index from the launch intent, with -1 meaning none. It is reset to -1 once used, so autoplay
    * happens once.
    */
   private int autoPlayTrack = -1;

   /**
    * Links the activity's playlist with the service's. If the service already holds a matching
    * non-empty playlist, the activity adopts that instance. If the service has none, it receives
    * the activity's. It then plays a track that was pending.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The binder is this app's ServiceBinder; the value it yields may be null, which the
         // checks below allow for.
         audioService = (AudioService) ((ServiceBinder) service).service.get();
         serviceBound = true;

         // The UI is refreshed first so the controls show the service's state even when no
         // playlist has been loaded yet.
         refreshPlaybackUi();

         // After a rebind to a paused service that plays this playlist, the current time starts
         // blinking again.
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         if (playlist != null && audioService != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            // A non-empty service playlist that matches ours replaces the activity's copy, so both
            // sides share one object with one current index and order. A non-matching playlist is
            // left in place.
            if (oldPlaylist != null && oldPlaylist.size() != 0) {
               if (playlist.isSamePlaylist(oldPlaylist)) {
                  playlist = oldPlaylist;
                  // The same trackIndex reset and autoplay-off pair follows every place this class
                  // hands the service a playlist.
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(oldPlaylist);
                  }
               }
            } else {
               // the service has no playlist yet: hand it the loaded one
               audioService.setPlaylist(playlist);
               // The service had no playlist, or an empty one, so it now gets the one the activity
               // built or loaded.
               audioService.trackIndex = 0;
               audioService.setAutoPlay(false);
            }

            // An autoplay index from the launch intent wins over a pending resume. Both flags are
            // cleared so neither fires again on a later reconnect.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               resumePending = false;
            } else if (resumePending) {
               playTrackAt(0);
               resumePending = false;
            }
         }

         // Indicator colors depend on modes that may come from the service, so they are redrawn
         // after connecting.
         updateModeIndicators();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared. audioService keeps its reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // Each connection also sets the cache file names and starts a fresh CacheSyncTask, whose
         // result refreshes the list rows.
         cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
         cacheBound = true;

         // tell the cache service which cache files are used
         cacheService.setCurrentFile("audio_cache.dat");
         // Both file names are fixed. The current file is set before the merge call, and the sync
         // task starts only after both calls.
         cacheService.mergeAndDelete("Audio272125_cache.dat");

         // The task reads the activity's fields directly on its worker thread; onStop cancels it.
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio272125.this;
         cacheTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         infoLoader = null;
      }
   };

   /**
    * Blinks the current time while playback is paused.
    */
   private BlinkTimer blinker = new BlinkTimer(new Runnable() {
      // Each tick applies the current blinkVisible value and then flips it, so the time label
      // alternates visible and invisible. resetBlinker stops the timer and forces the label
      // visible.
      @Override
      public final void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Runnable to update the seek bar progress during playback.
    */
   private Runnable progressUpdater = new Runnable() {
      // Reschedules itself every 1000 ms on the seek bar only while the service reports playing,
      // so the loop ends by itself on pause or stop. It also stops if the service or seek bar is
      // gone.
      @Override
      public final void run() {
         if (audioService == null) return;
         if (seekBar != null) {
            int position = audioService.getCurrentPosition();
            // The service reports -1 when it has no position. Progress -1 is clamped to the bar's
            // minimum by SeekBar, and the label shows 0:00.
            if (position != -1) {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            } else {
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }
      }
   };

   /**
    * Returns the "listening to" text for the given track.
    */
   private String buildListeningText(AudioItem track) {
      // Builds "title (artist, album, year)" from the parts that are set. For example, title
      // "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Remote tracks append
      // their url. The result is wrapped in the listening_to string.
      String trackListened = "";
      if (track != null) {
         String name = track.title;
         if (name != null && name.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parenthesis is added only if at least one detail exists. Details keep the order
            // artist, album, year, separated by ", ".
            if (hasArtist || hasAlbum || hasYear) {
               name += " (";
               if (hasArtist) {
                  name += artist;
                  if (hasAlbum) {
                     name += ", " + album;
                  }
                  if (hasYear) {
                     name += ", " + year;
                  }
               } else if (hasAlbum) {
                  name += album;
                  if (hasYear) {
                     name += ", " + year;
                  }
               } else {
                  if (hasYear) {
                     name += year;
                  }
               }
               name += ")";
            }
            // For a remote track the url follows the name after a space, so shared text includes a
            // link; local tracks share the name only.
            if (track.isRemote()) {
               trackListened = (name.length() > 0 ? name + " " : name) + track.url;
            } else {
               trackListened = name;
            }
         } else if (track.url != null && track.url.length() > 0) {
            trackListened = track.url;
         }
      }
      // An empty string is returned unwrapped, so callers can detect it and fall back to the
      // app-name text.
      return trackListened.length() == 0 ? "" : getString(R.string.listening_to, trackListened);
   }

   /**
    * Sets a track as a sound after checking the storage permission.
    *
    * @param requestCode Permission request code.
    * @param trackIndex  Track to set.
    */
   private void setAsSound(final int requestCode, final int trackIndex) {
      // The request is recorded before anything else so the dialog and permission callbacks can
      // pick it up. Without storage permission the method asks for it and returns;
      // onRequestPermissionsResult then finishes the job. With permission the sound is set at
      // once.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Both buttons share this listener. Only the positive button goes on to the system
            // permission request, using the recorded code; the negative button drops the pending
            // request.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(
                              Audio272125.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                        break;
                     default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            };

            // Dismissing with back or an outside tap also drops the request, so stale values
            // cannot be replayed later.
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
               }
            };

            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
         }
         return;
      }

      // Maps each request code to its sound type. Unknown codes do nothing.
      switch (requestCode) {
         case PERMISSIONS_REQUEST_SET_RINGTONE:
            startSetSound(trackIndex, SOUND_TYPE_RINGTONE);
            break;
         case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            startSetSound(trackIndex, SOUND_TYPE_NOTIFICATION);
            break;
         case PERMISSIONS_REQUEST_SET_ALARM:
            startSetSound(trackIndex, SOUND_TYPE_ALARM);
            break;
         default:
            break;
      }
      // Cleared after dispatch, so a later settings result does not repeat the request.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   /**
    * Playlist manager will load the playlist then post an intent with PLAYLIST_LOADED action when done.
    */
   private void loadPlaylist(long age) {
      // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
      // receiver start an expansion. The age in milliseconds is PLAYLIST_MAX_AGE on a plain start
      // and 0 when onCreate restores an open or pending info dialog.
      Intent intent = new Intent("com.obviZo.Audio272125.PlaylistManager.action.LOAD", null, this, Audio272125_PlaylistManager.class);
      intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
      startService(intent);
   }

   /**
    * Fills the track info fields from the item and its stream metadata.
    */
   private void showTrackInfo(final AudioItem pendingItem, final TrackInfo2 metadata) {
      String delim = System.getProperty("line.separator");
      // Metadata is compared by identity, so only the exact instance from TrackInfo2.empty()
      // counts as having no stream details.
      if (metadata != null && metadata != TrackInfo2.empty()) {
         // A stream reporting a current song gets it below the track title after a blank line. For
         // example, "Radio" and "Tune" give "Radio", an empty line, then "Tune".
         if (metadata.getSongTitle().length() > 0) {
            this.trackInfoTitle = pendingItem.title + delim + delim + metadata.getSongTitle();
         } else {
            this.trackInfoTitle = pendingItem.title;
         }
         // Five lines joined by the line separator: online or offline status (any non-zero
         // streamStatus counts as online), current and unique listeners, peak, maximum and
         // bitrate.
         this.trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
               + delim +
               getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + delim +
               getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + delim +
               getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + delim +
               getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
      } else {
         this.trackInfoTitle = pendingItem.title;
         this.trackInfoShoutcast = "";
      }
      // Album, artist and year are always blanked here, so onPrepareDialog hides those sections;
      // only title, stream details and description can show.
      this.trackInfoAlbum = "";
      this.trackInfoArtist = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = pendingItem.description;
   }

   /**
    * Shows the track info dialog on the UI thread.
    */
   void showTrackInfoLater(final AudioItem pendingItem, final TrackInfo2 metadata) {
      // Clearing the task and pending item at once means onSaveInstanceState no longer records a
      // lookup in progress. The dialog work itself is posted to the UI thread through the handler.
      this.infoTask = null;
      this.pendingItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               // Order matters. The progress dialog goes first, the fields are filled, the scroll
               // is reset to the top, and showingTrackInfo is set before showDialog, because
               // onPrepareDialog fills the view only while that flag is true.
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               showTrackInfo(pendingItem, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
               isNewHtml(pendingItem.url);
            }
         });
      }
   }

   /**
    * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL and any
    * other mode restore the plain shuffle icon in the secondary color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Change the shuffle mode for all playlists.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // The activity's list is reshuffled at once when SHUFFLE is chosen. The service's list is
      // checked with hasSameOrder first and shuffled only when that check fails; with no activity
      // playlist it is always shuffled.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist audioPlaylist = null;
      if (audioService != null) {
         audioPlaylist = audioService.getPlaylist();
      }
      if (audioPlaylist != null) {
         audioPlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist != null) {
               if (!audioPlaylist.hasSameOrder(playlist)) {
                  audioPlaylist.shuffle();
               }
            } else {
               audioPlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      // The mode name is stored under PLAYLIST_MODE, which readSavedShuffleMode reads first in
      // getShuffleMode, so the choice outlives the playlist objects. commit writes synchronously.
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      // Menu paths pass null, so only button taps announce the new mode with a toast.
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * OFF and ALL_TRACKS share one icon and differ only in tint, secondary versus primary color.
    * ONE_TRACK switches to the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         switch (mode) {
            case OFF:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
               repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The mode is applied to the service first, then the activity's playlist, then the indicator,
    * then stored under REPEAT_MODE for getRepeatMode.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      SharedPreferences preferences = getPrefs();
      if (preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Both buttons get the same listener; callers tell them apart by the which argument. The cancel
    * listener covers dismissal without a button.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Pause is shown only if playing and the service's playlist matches this one; otherwise play is
    * shown. Buttons are looked up lazily and cached.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Checks whether a cached file exists for the given cache file name.
    */
   private boolean cachedFileExists(String fileName) {
      // False when the cache service is not bound or the name is null or empty. Otherwise it
      // checks the file at the service's path. CacheSyncTask calls it from its worker thread.
      return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
   }

   /**
    * Do not show the same offending html file again.
    */
   private boolean isNewHtml(String html) {
      // A null url counts as not new, and so does the url saved in lastBadHtml.
      return html != null && !html.equals(lastBadHtml);
   }

   /**
    * From Android M, changing system sounds needs the write-settings grant, which only the system
    * settings screen can give. The positive button opens that screen for this package. The result
    * reaches onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the pending request.
    */
   private void showWriteSettingsRationale(int requestCode, int trackIndex) {
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.obviZo"));
                  startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                  break;
               default:
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
            }
         }
      };

      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      };

      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Hands a newly loaded or expanded playlist to the service, keeping the current track.
    */
   private void onPlaylistReplaced(Playlist playlist) {
      // Does nothing without a bound service or a new playlist. The service receives the new list
      // when it has no list, or when its list is the same object or the same playlist.
      if (audioService != null && playlist != null) {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null) {
            Playlist.getLock();
            // At both call sites this.playlist is already the incoming list, so this compares the
            // service's list with the new one. When they are the same object, the service's current index is
            // not searched again.
            if (oldPlaylist != this.playlist) {
               // A different playlist in the service is left as is; returning here keeps the other
               // playback undisturbed.
               if (!oldPlaylist.isSamePlaylist(playlist)) {
                  return;
               }
               // The current index is kept while it still points at the service's current item.
               // Otherwise the new list is searched. For example, a track at index 3 in the old
               // list found at 5 in the new one makes 5 current.
               int trackIndex = oldPlaylist.getCurrentIndex();
               if (trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     // search by item, then by uri
                     trackIndex = playlist.indexOf(currentItem);
                     // The url search catches a track whose item object differs between the two
                     // lists but whose address matches.
                     if (trackIndex == -1) {
                        trackIndex = playlist.indexOf(currentItem.url);
                     }
                  } else {
                     trackIndex = -1;
                  }
               }
               // A -1 from a failed search leaves the new list's own index unchanged.
               if (playlist.isValidIndex(trackIndex)) {
                  playlist.setCurrentIndex(trackIndex);
               }
            }
            // The new list takes over the service's playback state, so rows can show it at once.
            playlist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
      }
   }

   /**
    * One Toast is kept and reused, so a new message replaces the one on screen instead of queueing
    * behind it.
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

   private void applyToolbarTheme(int color) {
      // -1 means no color was given; the primary text color of the toolbar theme is used instead.
      // Without that theme attribute, primaryColor keeps its previous value.
      if (color == -1) {
         int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            primaryColor = color;
         }
      } else {
         primaryColor = color;
      }
      // The secondary color starts equal to primary and is derived from it only when a toolbar
      // theme exists. Shuffle and repeat use it, while other controls use primary.
      secondaryColor = primaryColor;
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // title and current time
      TextView titleText = (TextView) findViewById(R.id.track_title);
      if (titleText != null) { titleText.setTextColor(primaryColor); }
      TextView timerText = (TextView) findViewById(R.id.time_current);
      if (timerText != null) { timerText.setTextColor(primaryColor); }

      // prev, next
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null) {
         prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // shuffle and repeat indicators
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null) {
         shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null) {
         repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      // total time
      TextView totalText = (TextView) findViewById(R.id.time_total);
      if (totalText != null) { totalText.setTextColor(primaryColor); }
   }

   /**
    * Set the audio as a ringtone, notification or alarm sound.
    *
    * @param trackIndex Playlist index.
    * @param type       Sound type.
    */
   private void startSetSound(int trackIndex, int type) {
      // Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and
      // for ringtones a phone-capable device. Each failure shows a long toast and stops. Passing
      // all, the track, folder and type go to SetRingtoneService.
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
               if (item.streamType.isLive()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }
               // Ringtones are refused on devices whose TelephonyManager reports no phone type;
               // notification and alarm sounds are still allowed.
               if (!isPhone() && type == SOUND_TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }
               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      }
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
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
   protected boolean isParentReachable() {
      return parentChecker.isParentReachable(this, "material");
   }

   /**
    * Set the total time text in the UI.
    */
   private void setTotalTimeText(String time) {
      // The view is looked up once and cached. A missing view is skipped without error.
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * Play the track at the given index in the adapter.
    *
    * @param trackIndex Index of the item to play.
    */
   private void playTrackAt(int trackIndex) {
      // The index is set before anything else, so the list marks the chosen row even when the
      // service is not bound and nothing plays.
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      // recyclerView is used without a null check; onCreate sets it from the layout before any
      // click can arrive.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      if (item != null && audioService != null) {
         // The service gets the whole playlist first, so the TRACK_INDEX in the intent below
         // refers to this list.
         audioService.setPlaylist(playlist);
         audioService.trackIndex = 0;
         audioService.setAutoPlay(false);

         // use explicit intent to target service that's running inside the same process
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
         startService(intent);

         // Clearing the cached title view makes the next setTrackTitle find it again.
         titleView = null;
         // If the service is not yet connected, binding with the same intent lets
         // onServiceConnected refresh the UI. The return skips a refresh that would see a null
         // service.
         if (!serviceBound) {
            bindRequested = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
   }

   /**
    * Set the current time text in the UI.
    */
   private void setCurrentTimeText(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Returns "audio_event".
    */
   static private String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /*
    * @return Human-readable name of the sound type.
    */
   private String getSoundTypeName(int soundType) {
      // Throws IllegalArgumentException for any value other than the three sound type constants;
      // every caller in this class passes one of them.
      int id;
      switch (soundType) {
         case SOUND_TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case SOUND_TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case SOUND_TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(id);
   }

   /**
    * Sets the track title to the given text.
    */
   private void setTrackTitle(String statusText) {
      // The text is stored even if the view is missing, so onSaveInstanceState keeps it and other
      // methods can compare it with the no_track string.
      this.statusText = statusText;
      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(statusText);
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio272125_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   /*
    * Launch the playlist expansion.
    */
   private void launchPlaylistExpand() {
      // The manager gets an empty shell playlist carrying the current shuffle and repeat modes
      // through its static setter, plus the four resource ids. It replies with PLAYLIST_EXPANDED
      // or an ERROR broadcast, both of which hide the spinner shown here.
      Intent intent = new Intent(
            "com.obviZo.Audio272125.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio272125_PlaylistManager.class
      );
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = PLAYLIST_ARTIFACTS;
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();
      Audio272125_PlaylistManager.setCurrentPlaylist(builder.build());
      intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", FILES_RES_ID);
      intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", TITLES_RES_ID);
      intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTIONS_RES_ID);
      intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", PLAYER_TYPES_RES_ID);
      intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      // Asks the manager to save the expanded list itself, which is why the EXPANDED handler does
      // not call savePlaylist.
      intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      showProgressIndicator();
   }

   /**
    * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
    * saved scroll position. A pending autoplay or resume then plays only when that will not
    * interrupt other playback.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio272125));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // Plays only if the service is stopped, or paused on a different playlist. For
            // example, when paused on this same playlist, the autoplay index is dropped and
            // nothing starts.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         } else {
            // Without autoplay or a resume request there is nothing left to do, and resumePending
            // stays false.
            if (!resumePending) {
               return;
            }
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
               playTrackAt(0);
            }
         }
         resumePending = false;
      }
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Before Android M no grant is needed, so the result is always true there.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * A null TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE counts as a device
    * without one.
    */
   private boolean isPhone() {
      TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Order of precedence: saved preference, the activity's playlist, the service, then OFF.
    * readSavedRepeatMode yields OFF when the key is absent, so the later sources are used only
    * when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = readSavedRepeatMode();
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

   /**
    * Same precedence as getRepeatMode, ending in SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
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

   /**
    * One named preference file holds both modes under this fixed name, separate from the
    * per-activity file used for the list position.
    */
   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.obviZo.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name of
    * RepeatMode.
    */
   private Playlist.RepeatMode readSavedRepeatMode() {
      SharedPreferences preferences = getPrefs();
      return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   /**
    * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name of
    * ShuffleMode.
    */
   private Playlist.ShuffleMode readSavedShuffleMode() {
      SharedPreferences preferences = getPrefs();
      return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * Reads the activity's own preference file from getPreferences, not the shared mode file, and
    * defaults to position 0.
    */
   private void restoreListPosition() {
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
         int listIndex = preferences.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * Saves the first fully visible row. NO_POSITION (-1), for instance with an empty list, becomes
    * 0. The playback state and current index are written with it for the playlist.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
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
    * True only when both objects exist and the service's playlist is the same playlist as the
    * activity's. Many UI updates and every service broadcast are gated on it.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
   }

   /*
    * @return true if external storage is mounted
    */
   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED passes; storage mounted read-only counts as not mounted.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * With the refresh item present the spinner shows now. Otherwise progressActive remembers the
    * request for onCreateOptionsMenu, and the flag is cleared once shown.
    */
   private void showProgressIndicator() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         progressActive = false;
      } else {
         progressActive = true;
      }
   }

   /**
    * Collapses the item if present and always clears the remembered request.
    */
   private void hideProgressIndicator() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressActive = false;
   }

   /**
    * Updates the seek bar, times, title and buttons from the service state.
    */
   private void refreshPlaybackUi() {
      // The seek bar is looked up again on each call, since onStop clears it. Without a seek bar
      // the method changes nothing, buttons included.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         // With the service playing this playlist, the bar is enabled. Once the media is prepared,
         // its range is the duration and it is updated from the current position.
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               seekBar.setMax(audioService.getDuration());

               // The service's now-playing text replaces the title only when no title view is
               // cached, no status is stored, or the status is the no_track text.
               if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getCurrentPosition();
               String timeText;
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);

               int duration = audioService.getDuration();
               setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

               // Starts the one-second progress loop only while playing; paused or stopped media
               // keeps a static bar.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            } else {
               seekBar.setProgress(0);
            }
            // Update the track position when the user modifies the seekbar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               // Only user drags seek, and only while this playlist is still the one playing; the
               // label follows the drag in either case. The listener is reinstalled on every
               // refresh.
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            // The return keeps the reset path below for when this playlist is not the service's.
            updatePlayPauseButtons(audioService.isPlaying());
            return;
         }
         // Not playing this playlist: the bar is disabled and zeroed, the times and title are
         // reset, blinking stops and the rows redraw.
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayPauseButtons(false);
         setCurrentTimeText("0:00");
         setTotalTimeText("0:00");
         setTrackTitle(getString(R.string.no_track));
         resetBlinker();

         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Playlist manager will save the playlist.
    */
   private void savePlaylist() {
      // The playlist goes to the manager through its static setter before the SAVE intent starts.
      // The PLAYLIST_SAVED reply is ignored by the receiver.
      Intent intent = new Intent(
            "com.obviZo.Audio272125.PlaylistManager.action.SAVE",
            null,
            this,
            Audio272125_PlaylistManager.class
      );
      intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
      Audio272125_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Both indicators use the resolved modes, which favor saved preferences over the playlist's own
    * fields.
    */
   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   private void startBlinking() {
      if (blinker != null) {
         blinker.start();
      }
   }

   /**
    * Stops blinking and leaves the current time visible.
    */
   private void resetBlinker() {
      // Acts only once the time view has been found; before that no blink can have started.
      if (blinker != null && currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Adapter item click callback starting playback.
    *
    * @param index Position of the list item in the adapter.
    */
   @Override
   public final void onItemClick(int index) {
      // Negative positions, such as a row without an adapter position, are ignored.
      if (index < 0) return;

      playTrackAt(index);
      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Build a context menu for a track.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Every item's id is the row position, so onContextItemSelected knows the track. The set-as
      // entries depend on their feature flags, and the ringtone entry also on isPhone.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ACTION_PLAYLIST_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            PlaylistAdapter.addTrackItems(menu, item, position);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && isPhone()) {
            menu.add(ACTION_SET_RINGTONE, // groupId
                  position, // itemId
                  0, // order
                  R.string.audio_context_menu_ringtone); // resource id
         }
         if (notificationEnabled) {
            menu.add(ACTION_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled) {
            menu.add(ACTION_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled) {
            menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the write-settings screen is handled. If the grant now exists and a request is
      // pending, setAsSound resumes and may still ask for storage permission; otherwise the
      // request is dropped.
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
               if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                  setAsSound(pendingRequestCode, pendingTrackIndex);
               }
            } else {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
            break;
      }
      // The base class still receives every result, including the one handled above.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onClick(View view) {
      // Each control sends its action to the service as an explicit intent; prev and next fall
      // back to moving the activity's own list when the service is playing something else.
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.trackIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Play sends the playlist's current index, or 0 without a playlist, after giving
               // the service that playlist.
               intent.putExtra("com.obviZo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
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
            // When the service plays this playlist it changes tracks itself; otherwise only the
            // selection moves and the rows redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
               startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and announces the new one.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            switch (getRepeatMode()) {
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
         }
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the row position, as set by onCreateItemContextMenu, and the group id is
      // the action. An id of -1 is passed to the base class.
      int position = item.getItemId();
      if (position != -1) {
         int actionId = item.getGroupId();
         switch (actionId) {
            // Only the pending item is stored here; onPrepareDialog for the progress dialog starts
            // the actual lookup.
            case ACTION_PLAYLIST_TRACK_INFO:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     this.pendingItem = audioItem;
                     showDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
               break;
            // Each set-as action checks write-settings access first. setAsSound then handles
            // storage permission, so a full request may pass through two grants.
            case ACTION_SET_RINGTONE:
               if (ringtoneEnabled) {
                  if (canWriteSettings()) {
                     setAsSound(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                  } else {
                     showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                  }
               }
               break;
            case ACTION_SET_NOTIFICATION_SOUND:
               if (notificationEnabled) {
                  if (canWriteSettings()) {
                     setAsSound(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                  } else {
                     showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_NOTIFICATION, position);
                  }
               }
               break;
            case ACTION_SET_ALARM_SOUND:
               if (alarmEnabled) {
                  if (canWriteSettings()) {
                     setAsSound(PERMISSIONS_REQUEST_SET_ALARM, position);
                  } else {
                     showWriteSettingsRationale(PERMISSIONS_REQUEST_SET_ALARM, position);
                  }
               }
               break;
            // The share text comes from buildListeningText; an empty result falls back to the
            // listening_to text with the app name.
            case ACTION_SHARE:
               if (shareEnabled) {
                  Intent sendIntent = null;
                  if (playlist != null) {
                     AudioItem audioItem = playlist.getItem(position);
                     if (audioItem != null) {
                        String listeningText = buildListeningText(audioItem);
                        if (listeningText.length() == 0) {
                           listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }
                  } else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                  if (sendIntent != null) {
                     startActivity(sendIntent);
                  }
               }
               break;
            // Only remote, non-live tracks can be cached. A PLAY intent carrying the position,
            // playlist id, manager prefix, title and a pending LOAD intent is wrapped in a
            // PendingIntent that the cache side can fire after the download.
            case ACTION_CACHE_HERE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                     // Each PendingIntent gets a fresh request code, so a PLAY intent for another
                     // track is not reused with its old extras, as it would be under flag 0 with a
                     // matching code.
                     int requestCode = RequestCodes.next();
                     Playlist currentPlaylist = playlist;
                     String title = audioItem.title;
                     Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
                     if (currentPlaylist != null) {
                        playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", currentPlaylist.id);
                     }
                     playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio272125_PlaylistManager.getPrefsPrefix());
                     if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.obviZo.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio272125_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                     playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
                           PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                     PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                     if (autoplayIntent != null) {
                        // A bound service is called directly; otherwise a DOWNLOAD intent with the
                        // url, autoplay flag and PendingIntent carries the same request.
                        if (cacheService != null) {
                           cacheService.download(audioItem.url, false, true, autoplayIntent);
                        } else {
                           Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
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
            // Preload downloads without autoplay, using the direct call when bound and an intent
            // when not.
            case ACTION_PRELOAD_HERE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
                     if (cacheService == null) {
                        Intent preloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        preloadIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                        preloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
                        startService(preloadIntent);
                     } else {
                        cacheService.downloadIfAbsent(audioItem.url);
                     }
                  }
               }
               break;
            // Cancelling needs the bound service; with none, the action does nothing.
            case ACTION_CANCEL_HERE:
               if (playlist != null && cacheService != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     cacheService.cancelDownload(audioItem.url);
                  }
               }
               break;
            // Both play actions start the chosen track now.
            case ACTION_PLAY_HERE:
            case ACTION_PLAY_NEXT_HERE:
               playTrackAt(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            // Pause and stop act only on the row that is the current track of the playlist the
            // service is playing; other rows are ignored.
            case ACTION_PAUSE_HERE:
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
               }
               break;
            case ACTION_STOP_HERE:
               if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                  audioService.trackIndex = 0;
                  audioService.setAutoPlay(false);
                  startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
               }
               break;
            // For the current row, playback seeks to 0 and any cached progress is reset. For other
            // rows only cached progress is reset, which needs the bound cache service. The rows
            // redraw only if something changed.
            case ACTION_BEGIN_HERE:
               if (audioService != null && playlist != null) {
                  boolean refresh = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                     audioService.trackIndex = 0;
                     audioService.setAutoPlay(false);
                     audioService.seekTo(0);
                     if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                     }
                     refresh = true;
                  } else if (cacheService != null) {
                     cacheService.setProgress2(playlist.getUrl(position), 0);
                     refresh = true;
                  }
                  if (refresh) {
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;
            // Removes the cached copy of the track, using the bound service or a DELETE intent.
            case ACTION_CLEAR_HERE:
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     if (cacheService == null) {
                        Intent clearIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        clearIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
                        startService(clearIntent);
                     } else {
                        cacheService.deleteCached(audioItem.url);
                     }
                  }
               }
               break;
            // Unknown groups go to the base class, which decides the return value.
            default:
               return super.onContextItemSelected(item);
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The local broadcast manager is needed by onStart to register the three receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this);
      setToolbarTitle(R.string.Audio272125_activity_title);

      // -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }
      // Every control shares this activity as its click listener; onClick tells them apart by view
      // id.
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
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setOnClickListener(this);
      }
      ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setOnClickListener(this);
      }

      // set up playlist recyclerView
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // recyclerView is used without a null check here and later, so the layout must contain
      // R.id.recycler.
      recyclerView.setHasFixedSize(true);

      // set up layout manager for recyclerView
      layoutManager = new LinearLayoutManager(this);
      // The layout manager is kept in a field so the list position can be saved and restored.
      recyclerView.setLayoutManager(layoutManager);

      if (appNameId == -1) {
         appNameId = AppUtils.getAccentColor(this);
      }

      // check for recreating
      boolean autoLaunch;
      // autoLaunch is true when the info dialog was open or a lookup was pending; it decides the
      // age passed to loadPlaylist below.
      if (savedInstanceState != null) {
         autoLaunch = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
         showingTrackInfo = autoLaunch;
         lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
         this.pendingItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
         if (this.pendingItem != null) {
            autoLaunch = true;
         }
         trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
         trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
         trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }
         progressActive = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
         needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
         playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
      } else {
         autoLaunch = false;
      }
      Intent intent = getIntent();
      if (intent != null) {
         // The autoplay index is taken from every launch; refreshPlaylistView or the service
         // connection uses it once both sides are ready.
         autoPlayTrack = intent.getIntExtra(AutoPlayTrackKey, -1);
         intent.getBooleanExtra(FromNotificationKey, false);
      }
      resumePending = false;

      // If the manager is idle, an expandable playlist is requested from it, while a fixed one is
      // built here from the resource arrays and shown at once. If the manager is busy, its pending
      // broadcast will deliver the list.
      if (!Audio272125_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, PLAYER_TYPES_RES_ID, FILES_RES_ID);
         if (playlistExpandable) {
            needRefresh = true;
            // A plain start passes PLAYLIST_MAX_AGE, 86400000 ms or 24 hours, and recreation with
            // the info dialog passes 0.
            loadPlaylist(!showingTrackInfo && !autoLaunch ? PLAYLIST_MAX_AGE : 0L);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = PLAYLIST_ARTIFACTS;
            builder = builder.addTracks(
                  this,
                  FILES_RES_ID,
                  TITLES_RES_ID,
                  DESCRIPTIONS_RES_ID,
                  PLAYER_TYPES_RES_ID);
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = getClass().getName();
            playlist = builder.build();
            refreshPlaylistView();
         }
      } else {
         if (savedInstanceState == null) {
            // On a fresh start both flags are computed; after recreation they were already
            // restored from saved state.
            needRefresh = playlistExpandable = Playlist.isExpandable(this, PLAYER_TYPES_RES_ID, FILES_RES_ID);
         }

         // An expansion already running shows the spinner, or records the request until the menu
         // exists.
         if (Audio272125_PlaylistManager.isExpanding(this)) {
            showProgressIndicator();
         }
      }

      // Hardware volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 makes applyToolbarTheme take its color from the toolbar theme; onToolbarSwatchReady may
      // apply another later.
      applyToolbarTheme(-1);  // look up the color from the toolbar theme
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      // Dialogs are created once and cached by the activity until removeDialog; onPrepareDialog
      // fills them on every show.
      Dialog dialog;
      switch (id) {
         case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not reopened after
                        // recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog stops the running lookup and removes the dialog, so
            // the next request builds a new one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // Share is pinned to the toolbar with its icon, or removed entirely.
      if (shareInMenu) {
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
      // Refresh is kept only for expandable playlists. A progress request made before the menu
      // existed is shown now.
      if (needRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressActive) {
            showProgressIndicator();
         }
      } else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   /**
    * Displays additional ads when they have loaded.
    */
   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy() {
      // The lookup task is cancelled and references dropped, so no callback acts on this destroyed
      // activity.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      if (blinker != null) blinker.stop();
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      int id = item.getItemId();
      if (id == R.id.goto_current_track) {
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
      } else if (id == R.id.refresh) {
         // Refresh saves the scroll position first so it can be restored after the expanded list
         // arrives.
         saveListPosition();
         launchPlaylistExpand();
         getEventName();
         getActivityTitleForAnalytics();
         handled = true;
      } else if (id == R.id.repeat_mode_all) {
         // Repeat menu items count as handled only with a playlist loaded; otherwise the base
         // class receives them.
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_off) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.OFF, null);
            handled = true;
         }
      } else if (id == R.id.repeat_mode_single) {
         if (playlist != null) {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            handled = true;
         }
      } else if (id == R.id.share) {
         String listeningText = "";

         // With prepared media the share text is the service's now-playing text, unless that text
         // is the no_track string, followed by the url of a remote item. Otherwise the current
         // playlist item is used, then the app name.
         if (audioService != null && audioService.isPrepared()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
               listeningText = getString(R.string.listening_to, trackName);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.isRemote()) {
               if (listeningText.length() > 0) {
                  listeningText += " ";
               }
               listeningText += currentItem.url;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningText = buildListeningText(playlist.getCurrentItem());
         }
         if (listeningText.length() == 0) {
            listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, appNameId));
         }

         Intent sendIntent = new Intent(Intent.ACTION_SEND);
         sendIntent.setType("text/plain");
         sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
         startActivity(sendIntent);
         handled = true;
      } else if (id == R.id.shuffle_mode_off) {
         setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      } else if (id == R.id.shuffle_mode_on) {
         setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      } else if (id == R.id.stop) {
         if (audioService != null) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         handled = true;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onPause() {
      // The list position is saved on each pause so restoreListPosition has it later.
      super.onPause();
      saveListPosition();
      retaining = false;
   }

   /**
    * Update the selected track metadata before displaying it in the metadata dialog.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      TextView title, artist, album, year;

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each section is shown with its heading and divider only when its text is non-empty;
            // otherwise all three are hidden.
            if (showingTrackInfo && trackInfoView != null) {
               title = (TextView) trackInfoView.findViewById(R.id.title_text);
               if (title != null) {
                  title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title)));
               }

               View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
               View artist_line = trackInfoView.findViewById(R.id.artist_line);
               artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                  if (artist_heading != null) { artist_heading.setVisibility(View.VISIBLE); }
                  if (artist_line != null) { artist_line.setVisibility(View.VISIBLE); }
                  if (artist != null) { artist.setText(trackInfoArtist); artist.setVisibility(View.VISIBLE); }
               } else {
                  if (artist_heading != null) { artist_heading.setVisibility(View.GONE); }
                  if (artist_line != null) { artist_line.setVisibility(View.GONE); }
                  if (artist != null) { artist.setVisibility(View.GONE); }
               }

               View album_heading = trackInfoView.findViewById(R.id.album_heading);
               View album_line = trackInfoView.findViewById(R.id.album_line);
               album = (TextView) trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                  if (album_heading != null) { album_heading.setVisibility(View.VISIBLE); }
                  if (album_line != null) { album_line.setVisibility(View.VISIBLE); }
                  if (album != null) { album.setText(trackInfoAlbum); album.setVisibility(View.VISIBLE); }
               } else {
                  if (album_heading != null) { album_heading.setVisibility(View.GONE); }
                  if (album_line != null) { album_line.setVisibility(View.GONE); }
                  if (album != null) { album.setVisibility(View.GONE); }
               }

               View year_heading = trackInfoView.findViewById(R.id.year_heading);
               View year_line = trackInfoView.findViewById(R.id.year_line);
               year = (TextView) trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null && trackInfoYear.length() > 0) {
                  if (year_heading != null) { year_heading.setVisibility(View.VISIBLE); }
                  if (year_line != null) { year_line.setVisibility(View.VISIBLE); }
                  if (year != null) { year.setText(trackInfoYear); year.setVisibility(View.VISIBLE); }
               } else {
                  if (year_heading != null) { year_heading.setVisibility(View.GONE); }
                  if (year_line != null) { year_line.setVisibility(View.GONE); }
                  if (year != null) { year.setVisibility(View.GONE); }
               }

               View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
               TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                  if (shoutcast_heading != null) { shoutcast_heading.setVisibility(View.VISIBLE); }
                  if (shoutcast_line != null) { shoutcast_line.setVisibility(View.VISIBLE); }
                  if (shoutcast != null) { shoutcast.setText(trackInfoShoutcast); shoutcast.setVisibility(View.VISIBLE); }
               } else {
                  if (shoutcast_heading != null) { shoutcast_heading.setVisibility(View.GONE); }
                  if (shoutcast_line != null) { shoutcast_line.setVisibility(View.GONE); }
                  if (shoutcast != null) { shoutcast.setVisibility(View.GONE); }
               }

               View description_heading = trackInfoView.findViewById(R.id.description_heading);
               View description_line = trackInfoView.findViewById(R.id.description_line);
               TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                  if (description_heading != null) { description_heading.setVisibility(View.VISIBLE); }
                  if (description_line != null) { description_line.setVisibility(View.VISIBLE); }
                  if (description != null) {
                     description.setText(trackInfoDescription);
                     description.setVisibility(View.VISIBLE);
                     // Scrolling is posted because the view is not laid out during preparation;
                     // the saved trackInfoScrollY is applied after layout.
                     final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        scrollView.post(new Runnable() {
                           @Override
                           public final void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               } else {
                  if (description_heading != null) { description_heading.setVisibility(View.GONE); }
                  if (description_line != null) { description_line.setVisibility(View.GONE); }
                  if (description != null) { description.setVisibility(View.GONE); }
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO: {
            // A lookup task is chosen by track kind. Live streams get MetadataTask2, unless the
            // url already failed, in which case the dialog shows with empty metadata. Assets get
            // AssetInfoTask. Anything else gets MetadataTask. Each path returns so the dialog
            // stays up until its callback.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
               if (pendingItem.streamType.isLive()) {
                  // skip streams whose status page already failed
                  if (isNewHtml(pendingItem.url)) {
                     // The field is set again because showTrackInfoLater clears it, and the saved
                     // state must record a lookup in progress.
                     this.pendingItem = pendingItem;
                     MetadataTask2 streamTask = new MetadataTask2(new Audio272125$16(this, pendingItem));
                     infoTask = streamTask;
                     streamTask.execute(new String[]{pendingItem.url});
                     return;
                  }
                  showTrackInfoLater(pendingItem, TrackInfo2.empty());
                  return;
               }
               this.pendingItem = pendingItem;
               Audio272125$17 tagCallback = new Audio272125$17(this, pendingItem);
               if (pendingItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
                  infoTask = assetTask;
                  try {
                     String path = pendingItem.url;
                     String folder = playlist != null ? playlist.folder : null;
                     // A non-empty playlist folder is prefixed, so folder "tracks" and url "a.mp3"
                     // open "tracks/a.mp3" from the assets.
                     String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                     return;
                  } catch (IOException e) {
                     // If the asset cannot be opened, the task and pending item are cleared and a
                     // callback is posted, so the progress dialog does not stay up.
                     e.printStackTrace();
                     infoTask = null;
                     this.pendingItem = null;
                     if (handler != null) {
                        handler.post(new Audio272125$18(this, pendingItem));
                     }
                     return;
                  }
               }
               MetadataTask metadataTask = new MetadataTask(tagCallback);
               infoTask = metadataTask;
               metadataTask.execute(new String[]{pendingItem.url});
               return;
            }
            // With no pending item, as after recreation without one, the progress dialog is
            // removed through a posted runnable after preparation ends.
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
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The check marks follow the resolved modes, so the menu agrees with the indicators.
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null) {
         SubMenu subMenu = item.getSubMenu();
         if (subMenu != null) {
            MenuItem shuffleItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (shuffleItem != null) {
               shuffleItem.setChecked(true);
            }
         }
      }
      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if (subMenu != null) {
            int repeatId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
               case ONE_TRACK:
                  repeatId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatId = R.id.repeat_mode_all;
                  break;
               default:
                  break;
            }
            MenuItem checkedItem = subMenu.findItem(repeatId);
            if (checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
      switch (requestCode) {
         case PERMISSIONS_REQUEST_SET_RINGTONE:
            // An empty result array, as when the request was interrupted, is treated as a denial.
            // A grant sets the sound for the recorded track, a denial does nothing, and the
            // pending request is cleared either way.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
            }
            break;
         case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
            }
            break;
         case PERMISSIONS_REQUEST_SET_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetSound(pendingTrackIndex, SOUND_TYPE_ALARM);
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
   protected void onRestart() {
      super.onRestart();
      // Only expandable playlists are refreshed on return. An EXPANDED status starts a new
      // expansion, a SAVED status reloads within the maximum age, and any other status does
      // nothing.
      if (playlistExpandable) {
         AdManager.reset();
         PlaylistStatus status = Audio272125_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            launchPlaylistExpand();
            return;
         }
         if (status == PlaylistStatus.SAVED) {
            loadPlaylist(PLAYLIST_MAX_AGE);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle state) {
      super.onRestoreInstanceState(state);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration-change recreation; onPause clears the flag.
      retaining = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // A pending lookup item is saved so onCreate can reopen the progress dialog and restart the
      // lookup.
      if (this.pendingItem != null) {
         savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
      }
      savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
      savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
      // The scroll position is read from the live dialog only while it is open; otherwise the last
      // stored value is written unchanged.
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
         }
      }
      savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
      savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
      savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
      savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
      savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
      savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

      savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_READY, progressActive);
      savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefresh);
      savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

      savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
   }

   @Override
   public void onStart() {
      super.onStart();
      // The player type is read from the podcast preferences on each start.
      playbackMode = PodcastPreferences.getPlayerType(this);

      // bind audio service
      if (!serviceBound && !bindRequested) {
         // bindRequested is set before binding so a second onStart, or playTrackAt, will not bind
         // again while the connection is pending.
         bindRequested = true;
         Intent bindIntent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
         bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
          // cacheBound takes the result of bindService, so it turns true when binding starts
          // rather than when the connection arrives.
          cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // Each receiver is registered once per start and unregistered in onStop; all three use the
      // in-process local broadcast manager.
      if (stateReceiver == null) {
         IntentFilter stateFilter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
         stateFilter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
         stateFilter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
         stateFilter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
         stateFilter.addAction("com.obviZo.broadcast.ERROR");
         stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
         stateReceiver = new AudioServiceReceiver();
         if (stateReceiver != null) {
            broadcastManager.registerReceiver(stateReceiver, stateFilter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter receiverFilter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
         receiverFilter.addAction("com.obviZo.SetRingtoneService.ERROR");
         receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, receiverFilter);
         }
      }

      // register manager broadcasts
      if (playlistReceiver == null) {
         // Manager results arrive only while started; a result sent while stopped is missed, and
         // onRestart checks the stored status instead.
         IntentFilter managerFilter = new IntentFilter("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_LOADED");
         managerFilter.addAction("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         managerFilter.addAction("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_SAVED");
         managerFilter.addAction("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         managerFilter.addAction("com.obviZo.Audio272125.PlaylistManager.broadcast.ERROR");
         managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, managerFilter);
         }
      }

      // The service is usually not connected yet, so this shows the reset state until
      // onServiceConnected refreshes again.
      refreshPlaybackUi();
   }

   @Override
   public void onStop() {
      super.onStop();
      // An expandable playlist is saved on each stop unless the manager is already saving or
      // expanding.
      if (playlistExpandable && !Audio272125_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }
      // The player connection is unbound even when the bind is still pending, and both flags are
      // reset so the next onStart binds again.
      if (serviceBound || bindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         bindRequested = false;
      }
      if (cacheBound) {
          unbindService(cacheConnection);
          cacheBound = false;
      }
      if (stateReceiver != null) {
         broadcastManager.unregisterReceiver(stateReceiver);
         stateReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // Cached views are dropped so they are looked up again after restart; the spinner is hidden
      // because the manager receiver is gone.
      titleView = null;
      seekBar = null;
      hideProgressIndicator();
   }

   @Override
   protected void onToolbarSwatchReady(int color, int lightColor) {
      // -1 means no swatch color, and the control background is left unchanged. lightColor goes to
      // applyToolbarTheme, where -1 means a theme lookup.
      if (color != -1) {
         toolbarColor = color;

         // set background color for media controls
         LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
         if (controls != null) {
            controls.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarTheme(lightColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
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
    * Receives playlist manager broadcasts.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before the playlist field is replaced, so the check compares the service
            // with the old list. It is also true when the service holds no list.
            boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                  playlist));

            // Modes are read before the swap, so the saved preferences, or the old list's modes,
            // carry over to the loaded list.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audio272125_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null) {
               // The loaded list takes over the activity, and onPlaylistReplaced passes it to the
               // service with the current track kept. It is saved back right away.
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               onPlaylistReplaced(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               savePlaylist();
               if (isPlayingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
               refreshPlaybackUi();
               // Blinking restarts when a paused service turns out to be playing this list.
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         } else if ("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be loaded, so an expansion from the resource arrays is
            // started.
            launchPlaylistExpand();
         } else if ("com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same steps as a loaded playlist, but without savePlaylist, since expansion was asked
            // to save its own result; the spinner is hidden after.
            boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                  playlist));

            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audio272125_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               onPlaylistReplaced(playlist);
               refreshPlaylistView();
               updateModeIndicators();
               if (isPlayingThisPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.trackIndex = 0;
               }
            }
            hideProgressIndicator();
         } else if (!"com.obviZo.Audio272125.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.obviZo.Audio272125.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status text names a PlaylistStatus constant; valueOf throws on any other text.
            // Only ERROR_EXPANDING needs action, hiding the spinner.
            String statusValue = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
            if (statusValue != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
               switch (status) {
                  case ERROR_EXPANDING:
                     hideProgressIndicator();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /*
    * Receives changes in cache state.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /*
    * Receives changes in playback state, position, now playing text and errors.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         // Broadcasts about other playlists are ignored, so this activity's controls show only its
         // own playback.
         if (!isPlayingCurrentPlaylist()) return;

         if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
            // Enum.valueOf throws NullPointerException if the broadcast has no state extra, and
            // IllegalArgumentException for an unknown name.
            String state = intent.getStringExtra("com.obviZo.extra.STATE");
            intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
            switch (AudioService.PlaybackState.valueOf(state)) {
               // Preparing shows the new title and the pause button at once and resets the time to
               // 0:00.
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  resetBlinker();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               // Stopped resets the bar and buttons and blanks the title, unless the title already
               // shows the no_track text.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  resetBlinker();
                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Playing runs a full refresh, which also restarts the progress loop.
               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  resetBlinker();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               default:
                  break;
            }
            // Rows redraw after every state change so each row shows its track's state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // Position updates move the bar and label only when the seek bar is cached.
               int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // An empty text shows the no_track string. While stopped, a new text is blanked if a
            // title other than no_track is already shown.
            String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
            if (text != null && text.length() != 0) {
               if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                     && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  text = "";
               }
            } else {
               text = getString(R.string.no_track);
            }
            setTrackTitle(text);
         } else if (!"com.obviZo.broadcast.TRACK_CHANGED".equals(action)
               && "com.obviZo.broadcast.ERROR".equals(action)) {
            // Error messages replace the track title; a missing message leaves the title as is.
            String text = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
            if (text != null) {
               setTrackTitle(text);
            }
         }
      }
   }

   /**
    * Task to sync the cache state of each playlist item.
    */
   final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
      /**
       * Set by cacheConnection before execute; the task reads this activity's fields from its
       * worker thread.
       */
      Audio272125 activity;

      /**
       * For each track the service reports as downloaded, the cache flag and status are brought
       * into line with the file on disk and the network settings. With the service bound, PLAYING,
       * STREAMING and PAUSED also follow the real current track. The loops check isCancelled on
       * each item.
       */
      @Override
      protected final Object doInBackground(Object... args) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if (currentPlaylist != null && activity.cacheService != null) {
            // Both network permissions are read once, so a change mid-run applies on the next
            // sync.
            boolean autoCache = NetworkState.isCacheAllowed();
            boolean autoDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
               boolean isCurrent = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
               // When another playlist is playing, an empty placeholder item is used as the
               // current item.
               AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int n = currentPlaylist.size();
               for (int i = 0; i < n && !isCancelled(); i++) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String id = item.url;
                     boolean sameItem = item.isSame(currentItem);
                     if (activity.cacheService.isDownloaded(id)) {
                        // check that the cached file is actually stored offline
                        CacheItem ci = activity.cacheService.getItem(id);
                        // A pinned item stays pinned only while caching is allowed and its file
                        // exists. An unpinned DOWNLOADED item becomes pinned under the same test,
                        // or is reset to NONE.
                        if (ci.pinned) {
                           if (!(autoCache && activity.cachedFileExists(ci.fileName))) {
                              activity.cacheService.setFlag(id, false);
                              changed = true;
                           }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                           if (autoCache && activity.cachedFileExists(ci.fileName)) {
                              activity.cacheService.setFlag(id, true);
                           } else {
                              activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }
                        CacheItem.CacheState state = ci.state;
                        // QUEUED remote, non-live items start downloading when downloads are
                        // allowed. Items marked PLAYING or STREAMING that are not the playing
                        // track are set to STOPPED.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                           if (item.isRemote() && !item.streamType.isLive()) {
                              activity.cacheService.downloadIfAbsent(item.url);
                           }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !sameItem)) {
                           activity.cacheService.setStatus(id, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }
                     // make sure the current item is flagged properly
                     if (isCurrent && sameItem) {
                        // The playing track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged when stopped.
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setStatus(id, CacheItem.CacheState.STREAMING);
                           } else {
                              activity.cacheService.setStatus(id, CacheItem.CacheState.PLAYING);
                           }
                           changed = true;
                        } else if (activity.audioService.isPaused()) {
                           activity.cacheService.setStatus(id, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            } else {
               // Without the player service only the pin state is checked; continue skips items
               // that need no change, so they do not set changed.
               int n = currentPlaylist.size();
               for (int i = 0; i < n && !isCancelled(); i++) {
                  AudioItem item = currentPlaylist.getItem(i);
                  if (item != null) {
                     String id = item.url;
                     if (activity.cacheService.isDownloaded(id)) {
                        CacheItem ci = activity.cacheService.getItem(id);
                        if (ci.pinned) {
                           if (autoCache && activity.cachedFileExists(ci.fileName)) {
                              continue;
                           }
                           activity.cacheService.setFlag(id, false);
                        } else {
                           if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (autoCache && activity.cachedFileExists(ci.fileName)) {
                              activity.cacheService.setFlag(id, true);
                           } else {
                              activity.cacheService.setStatus(id, CacheItem.CacheState.NONE);
                           }
                        }
                        changed = true;
                     }
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }
         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // Runs on the UI thread; the rows redraw only if a flag changed and the task was not
         // cancelled.
         Boolean changed = (Boolean) result;
         if (!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
