/*
 * Shows a playlist of audio tracks, drives a bound AudioService for playback and an
 * AudioCacheService for downloads, and mirrors playback in a control bar with a seek bar, time
 * labels and shuffle and repeat indicators. The playlist is either built straight from
 * string-array resources or, when Playlist.isExpandable says so, obtained from
 * Audio287288_PlaylistManager, which loads, expands and saves it in the background and answers
 * through local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so handlers check service, cacheService
 * and the views for null. Shuffle and repeat choices are stored in shared preferences and take
 * precedence over playlist or service values. Ringtone actions pass through a write-settings check
 * and a storage permission request before SetRingtoneService is started, and track info is fetched
 * by background tasks that feed managed dialogs 2 and 3.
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

public class Audio287288 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable queries it
	 * with "material".
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection. onStop unbinds without clearing it and only
	 * onDestroy sets it to null, so code running after onStop can still reach the last service
	 * instance.
	 */
	private AudioService service;
	private AudioServiceReceiver serviceReceiver;
	/**
	 * Holds bindService's return value from onStart, is set again when the connection arrives, and
	 * is cleared in onStop and on disconnect. onStop unbinds the cache connection only while it is
	 * true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created anew on each cache connection and cancelled in onStop; the field refers to the
	 * latest reconciliation pass.
	 */
	private CacheUpdateTask cacheTask;

	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState;
	 * null until that dialog has been created.
	 */
	private View trackInfoView;
	/**
	 * Contents of the track info dialog. fillTrackInfo writes them, onPrepareDialog renders them,
	 * and they travel through the saved instance state so the dialog can be rebuilt after a
	 * configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for dialog 3. A non-null value is saved under
	 * "GettingTrackInfo", and onCreate then treats the restore as showing track info.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo when results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by hasNewHtml and persisted under "LastBad7Html"; while it is null, any non-null
	 * value counts as new.
	 */
	volatile String lastHtml;

	/**
	 * True when the playlist comes from Audio287288_PlaylistManager rather than straight from
	 * resources; gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null when the menu has not been created or the item was removed;
	 * startRefreshSpinner defers its start while this is null.
	 */
	private MenuItem refreshItem;
	/**
	 * True only while a spinner start is deferred: startRefreshSpinner sets it when refreshItem is
	 * missing, and onCreateOptionsMenu starts the spinner once the item exists. Saved as
	 * "StartProgressWhenActionReady".
	 */
	private boolean refreshing;
	/**
	 * Keeps the refresh action in the menu; set for expandable playlists and saved as
	 * "NeedRefreshAction".
	 */
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. When the bound service holds one with the same identity, this field
	 * is switched to the service's object so both work on one instance.
	 */
	private Playlist playlist;
	private AdViewHolder pendingLoader;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate fills it from AppUtils.getAccentColor; passed to AppUtils.getAppName when
	 * building fallback share text.
	 */
	int themeIndex = -1;

	/**
	 * Ringtone request in flight across permission dialogs and the settings screen. The code is 1,
	 * 2 or 3 (ringtone, notification, alarm, matching the context menu groups) and the position is
	 * the playlist row; -1 means none.
	 */
	private int pendingRequestCode = -1;
	private int pendingPosition = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	// Placeholder colour used until the toolbar theme colours are known
	private int accentColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
	 * it from accentColor.
	 */
	private int inactiveColor = -536870913;
	/**
	 * serviceBound reflects the live connection; bindRequested is set before bindService returns,
	 * so onStart and playTrack do not bind twice while the connection is pending. onStop unbinds
	 * when either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the matching context menu entries and their handlers; nothing in this class
	 * assigns them after initialisation.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * Visibility to apply on the next blink tick; flipped after each tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotationIndex = -1;
	/**
	 * Row to start playing, read from the "AutoPlayTrack" launch extra; -1 means none. Whichever
	 * of onServiceConnected or refreshList can act on it first plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding to the player service. On connect, the activity and service settle on one playlist
	 * object, any pending auto-play runs, and the controls are redrawn.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			service = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			// Redraws first so the seek bar and buttons match the service before the blinking and
			// auto-play steps run.
			updatePlaybackUi();
			// A paused track on this playlist makes the elapsed time blink, the same state a
			// Paused broadcast produces.
			if (service != null && isPlayingCurrentPlaylist()
					&& service.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Three cases: the service holds a non-empty playlist with the same identity, so the
			// activity adopts the service's object; the service holds nothing or an empty list, so
			// the activity's playlist is pushed into it; or it holds a different non-empty
			// playlist, which is left untouched.
			if (playlist != null && service != null) {
				Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// As elsewhere in this class, adopting or handing over a playlist resets
						// trackIndex to 0 and turns auto-play off.
						service.trackIndex = 0;
						service.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					service.setPlaylist(playlist);
					service.trackIndex = 0;
					service.setAutoPlay(false);
				}

				// A track requested by the launch intent wins over autoPlayFirst; both are cleared
				// so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the service field keeps its last value.
			serviceBound = false;
		}
	};

	/**
	 * Binding to the cache service. Each connection selects audio_cache.dat, passes the
	 * activity-specific file to mergeAndDelete, then starts a CacheUpdateTask that reconciles
	 * cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio287288_cache.dat");

			// The task reads playlist, service and cacheService through its activity field, so
			// that field must be set before execute.
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio287288.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Toggles the current time text to make it blink while paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Skipped until setCurrentTimeText has looked up currentTimeView.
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
	 * Reschedules itself every 1000 ms while the service reports playing. The chain ends when
	 * playback stops, the service is null, or onStop has cleared seekBar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (service != null) {
				if (seekBar != null) {
					int progress = service.getCurrentPosition();
					// A position of -1 shows 0:00 instead of a formatted time.
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(formatTime(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (service.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Compares by isSamePlaylist, so a separately built copy with the same identity counts as
	 * current; false while service or playlist is null.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return service != null && playlist != null && playlist.isSamePlaylist(service.getPlaylist());
	}

	/**
	 * Stored preference first. loadRepeatMode returns a value whenever getPrefs is non-null
	 * (defaulting to OFF), so the playlist, service and OFF fallbacks apply only if getPrefs
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (service != null) {
				repeatMode = service.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode, with SEQUENTIAL as both the stored default and the final
	 * fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (service != null) {
				shuffleMode = service.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				PlaylistAdapter.addTrackItems(menu, item, position);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry needs a phone radio; hasTelephony is false only for
			// PHONE_TYPE_NONE.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio287288_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry for the current mode each time the menu is shown; any shuffle
		// mode other than SEQUENTIAL checks the "on" entry.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				} else {
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				// OFF and any unlisted repeat mode check the "off" entry.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem subMenuItem = subMenu.findItem(itemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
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

		// Capturing refreshItem here lets a spinner deferred by startRefreshSpinner start now that
		// the item exists; without Refresh the field is cleared, so later starts stay deferred.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshing) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio287288_activity_title);

		// setInflatedId(NO_ID) lets the inflated controls keep the id from their own layout; when
		// inflation yields nothing the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		ImageButton prevView = (ImageButton) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setOnClickListener(this);
		}
		ImageButton nextView = (ImageButton) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setOnClickListener(this);
		}
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setOnClickListener(this);
		}
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setOnClickListener(this);
		}

		// No null check: the content layout must contain R.id.recycler, and playTrack, refreshList
		// and the receivers rely on recyclerView.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the info dialog was open or a fetch was in progress
		// (pendingItem saved); it later forces a max age of 0 for the cached playlist.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// -1 when the extra is absent.
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// When the manager is idle, chooses between loading an expandable playlist and building a
		// fixed one from resources. When it is already loading or expanding, the activity waits
		// for its broadcast; on a fresh start it only recomputes the flags, and it shows the
		// spinner if an expansion is running.
		if (!Audio287288_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio287288_track_types,
					R.array.Audio287288_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A cached playlist may be up to one day old unless restoring
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// Builds from four parallel resource arrays under the same id that expandPlaylist
				// uses, with modes from getShuffleMode and getRepeatMode.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio287288/playlist_52";
				Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio287288_track_files,
						R.array.Audio287288_track_titles, R.array.Audio287288_track_descriptions,
						R.array.Audio287288_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio287288_track_types,
						R.array.Audio287288_track_files);
			}

			if (Audio287288_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotationIndex = display.getRotation();
		}
		// -1 means no toolbar swatch yet, so colours come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.obviZo.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Keeps bindService's result so onStop unbinds only a binding that was accepted.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Local broadcasts from the player service: state, now-playing text, position, track and
		// error.
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
			filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.obviZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				broadcastManager.registerReceiver(serviceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obviZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obviZo.Audio287288.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Redraws with whatever service reference is held; onServiceConnected redraws again once
		// the new binding arrives.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio287288_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing seekBar also ends the progressRunnable chain, which stops rescheduling once
		// seekBar is null; titleView is looked up again on next use.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * With the menu item available, the spinner starts now and refreshing is false; otherwise
	 * refreshing is set to true and onCreateOptionsMenu starts it later. Example: the call in
	 * onCreate while an expansion runs comes before the menu is created, so it is deferred.
	 */
	private void startRefreshSpinner() {
		boolean pending;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			// Start the spinner once the menu item exists
			pending = true;
		}
		refreshing = pending;
	}

	/**
	 * Collapses the action view if there is one and drops any deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshing = false;
	}

	/**
	 * Builds the share text. Example: title "Song", artist "A" and year "1999", with no album,
	 * gives "Song (A, 1999)". A remote item also gets " " and its URL appended. With no title the
	 * URL alone is used. A non-empty result is wrapped in the listening_to string, and a null item
	 * gives an empty label.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				trackLabel = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel = trackLabel + " (";
					if (hasArtist) {
						trackLabel = trackLabel + artist;
						if (hasAlbum) {
							trackLabel = trackLabel + ", " + album;
						}
						if (hasYear) {
							trackLabel = trackLabel + ", " + year;
						}
					} else if (hasAlbum) {
						// Without an artist the album leads: title "Song", album "B" and year
						// "2001" give "Song (B, 2001)".
						trackLabel = trackLabel + album;
						if (hasYear) {
							trackLabel = trackLabel + ", " + year;
						}
					} else if (hasYear) {
						trackLabel = trackLabel + year;
					}
					trackLabel = trackLabel + ")";
				}
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel = trackLabel + " ";
					}
					trackLabel = trackLabel + item.url;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackLabel = item.url;
				}
			}
		}
		return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
	}

	/**
	 * Asks the manager service to load Audio287288_playlist.json with the given age limit. The
	 * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
	 * the latter falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.obviZo.Audio287288.PlaylistManager.action.LOAD", null, this,
				Audio287288_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio287288_playlist.json");
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist carrying the id, modes and owner, plus the resource
	 * array ids to build tracks from, and asks it to save the result. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obviZo.Audio287288.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio287288_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio287288/playlist_52";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		// The playlist travels through a static slot, so it is set before startService;
		// savePlaylist uses the same slot.
		Audio287288_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio287288_track_files);
		intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio287288_track_titles);
		intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio287288_track_descriptions);
		intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio287288_track_types);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio287288_playlist.json");
		intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	/**
	 * Records the pending request first so the dialog and onRequestPermissionsResult can finish
	 * it. With storage permission already granted, it sets the sound at once; otherwise it shows
	 * the explanation when the platform asks for one or requests the permission directly, and
	 * onRequestPermissionsResult continues.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// OK requests the permission with the stored code; Cancel, the back key or any other
			// button clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio287288.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
				showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPosition = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Codes 1, 2 and 3 map to the ringtone, notification and alarm types; any other code does
		// nothing but clear the pending state.
		switch (requestCode) {
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * True for a non-null value that differs from lastHtml.
	 */
	private boolean hasNewHtml(String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Fills the dialog fields from an item and optional stream metadata. A null or
	 * TrackInfo2.empty() result (checked by identity) leaves only the title and description.
	 * Artist, album and year are always emptied, so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String description;
		if (info != null && info != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" with song title "Tune" gives "Radio", two line
			// separators, then "Tune".
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Any non-zero streamStatus reads as online; the description then lists listeners,
			// peak, maximum and bitrate on separate lines.
			int statusId = info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
			description = getString(statusId) + lineSeparator
					+ getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
					+ lineSeparator
					+ getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = item.title;
			description = "";
		}
		trackInfoShoutcast = description;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Result callback for the info tasks. Clearing infoTask and pendingItem first means a state
	 * save after this point will not restart the fetch; the UI work is posted to handler, which
	 * was created with the activity and so runs on its thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dismisses progress dialog 3 before showing dialog 2 with the scroll position
					// reset.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Validates before starting SetRingtoneService: external storage must be mounted, a playlist
	 * and a valid row must exist, the track must not be a live stream, and the ringtone type needs
	 * telephony. Each failure shows its own toast instead.
	 */
	private void setRingtone(int position, int type) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.streamType.isLive()) {
						if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * One listener serves both buttons and switches on the button code; cancelling with back or an
	 * outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Write-settings access is granted on a system screen rather than through a runtime prompt, so
	 * OK opens that screen with request code 50 and onActivityResult resumes the flow.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingPosition = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obviZo"));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingPosition = -1;
								break;
						}
					}
				};
		showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				// An empty grantResults array, as when the request is interrupted, counts as a
				// denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, including codes passed to super.
		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so the check passes.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPosition != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingPosition = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * SEQUENTIAL restores the plain shuffle icon with the inactive tint; SHUFFLE keeps the current
	 * icon and uses the accent tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain icon, both tinted with
	 * the accent colour; OFF uses the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				// The list position is saved before expansion so refreshList can scroll back after
				// PLAYLIST_EXPANDED replaces the rows.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
					break;
				}
				processed = false;
				break;
			case R.id.share: {
				String trackLabel = "";
				// Share text prefers the service's now-playing text while it is prepared, skipping
				// the no_track placeholder, then appends the URL of a remote current item.
				// Otherwise it uses the playlist's current item, and with nothing at all the app
				// name fills in.
				if (service != null && service.isPrepared()) {
					String title = service.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = service.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (trackLabel.length() > 0) {
							trackLabel = trackLabel + " ";
						}
						trackLabel = trackLabel + currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackLabel = buildTrackLabel(playlist.getCurrentItem());
				}
				String shareText = trackLabel.length() == 0
						? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex)) : trackLabel;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			case R.id.stop:
				if (service != null) {
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				processed = true;
				break;
			default:
				processed = false;
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// pendingItem is set first because showDialog(3) leads to onPrepareDialog, which starts
		// the fetch for it.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					// Write-settings access is checked before storage permission; both paths store
					// the request so it can resume after the system screen or prompt.
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkPermissionAndSetRingtone(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			// Builds the same text as buildTrackLabel, using the app name when that is empty; a
			// missing playlist or item shows a toast and sends nothing.
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackLabel = buildTrackLabel(audioItem);
							String shareText = trackLabel.length() == 0
									? getString(R.string.listening_to, AppUtils.getAppName(this, themeIndex))
									: trackLabel;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11:
				// Download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only remote, non-live items. A PLAY intent for this row is wrapped in a
					// PendingIntent and handed to the cache service with the download; it also
					// carries a pending LOAD intent for the saved playlist file.
					if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
						// Each PendingIntent gets its own RequestCodes.next() value;
						// PendingIntents that differ only in extras would otherwise match and
						// share one set of extras.
						int playRequestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.obviZo.audio.action.PLAY", null, this,
								AudioService.class);
						playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio287288_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obviZo.extra.TITLE", title);
						}
						Intent loadIntent = Audio287288_PlaylistManager.createLoadIntent(this,
								"Audio287288_playlist.json");
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent that starts the service.
							if (cacheService != null) {
								cacheService.download(audioItem.url, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT",
										playPendingIntent);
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
			// Download without playing: downloadIfAbsent when bound, a DOWNLOAD intent with
			// AUTOPLAY false otherwise; only remote, non-live items qualify.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote() && !audioItem.streamType.isLive()) {
						if (cacheService == null) {
							Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							cacheService.downloadIfAbsent(audioItem.url);
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; when it is unbound the selection is consumed
			// with no effect.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Both groups start playback of the row.
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause, and stop in group 17, act only when the row is the current track of the
			// playlist the service is playing.
			case 16:
				if (service != null && playlist != null
						&& playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.trackIndex = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				}
				break;
			case 17:
				if (service != null && playlist != null
						&& playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					service.trackIndex = 0;
					service.setAutoPlay(false);
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				}
				break;
			case 18:
				// Restart the track from the beginning
				if (service != null && playlist != null) {
					boolean updated = false;
					// For the current track, playback seeks to 0 and the stored progress is reset;
					// for any other row only the stored progress is reset, which needs the cache
					// service. Rows are redrawn only if something changed.
					if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						service.trackIndex = 0;
						service.setAutoPlay(false);
						service.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(itemId), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUrl(itemId), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through a DELETE intent when the cache service is not
			// bound.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService == null) {
							Intent deleteIntent = new Intent("com.obviZo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
							startService(deleteIntent);
						} else {
							cacheService.deleteCached(audioItem.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The playlist is published to the manager's static slot before the SAVE intent, which names
	 * the same JSON file as loadPlaylist.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.obviZo.Audio287288.PlaylistManager.action.SAVE", null, this,
				Audio287288_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio287288_playlist.json");
		Audio287288_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play pushes this playlist into the service and starts the playlist's current index,
			// or 0 without a playlist.
			if (id == R.id.play) {
				if (service != null) {
					service.setPlaylist(playlist);
					service.trackIndex = 0;
					int index = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
					intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (service != null) {
					Intent intent = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (service != null) {
					Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, prev and next go through it; otherwise
				// only the local cursor moves and the rows are redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(service.getNextAction(), null, this, service.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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

	/**
	 * Accepts the three RingtoneManager types used by this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int labelId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * Handles player broadcasts, but only while the service is playing this activity's playlist;
	 * everything else is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.obviZo.extra.STATE");
				intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws for null or
				// an unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (service != null) {
							setTrackTitle(service.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// On stop the title is blanked unless it already shows the no_track
					// placeholder.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi reschedules progressRunnable, whose chain ended when
					// playback paused or stopped.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so the adapter can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			} else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the title shows anything but that placeholder, matching
				// the Stopped handling above.
				String nowPlayingText = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (service != null && service.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.obviZo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * Applies playlists produced by the manager service. The updateService decision runs before
	 * playlist is replaced, so it compares the service against the old playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			Playlist loadedPlaylist;
			Playlist.ShuffleMode shuffleMode;
			Playlist.RepeatMode repeatMode;
			String action = intent.getAction();
			if ("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService stays true when the service holds no playlist or one with the same
				// identity; a null service or a different playlist leaves the service alone.
				if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				// The current modes, normally from preferences, override whatever the loaded
				// playlist carried.
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio287288_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// After a load, the playlist is saved back under the same file name; the
					// expansion branch below does not save here.
					savePlaylist();

					// service is non-null whenever updateService is true.
					if (updateService) {
						service.setPlaylist(playlist);
						service.trackIndex = 0;
					}
					updatePlaybackUi();

					if (service != null && isPlayingCurrentPlaylist()
							&& service.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When loading fails, the playlist is built by expansion instead.
				expandPlaylist();
			} else if ("com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same steps as a load, minus the save and the post-load redraw, and the spinner
				// stops whether or not a playlist arrived.
				if (service == null || service.getPlaylist() != null && !service.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio287288_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (updateService) {
						service.setPlaylist(playlist);
						service.trackIndex = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.obviZo.Audio287288.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * Gives the service the new playlist while keeping its current track. If the service holds a
	 * playlist of another identity, nothing changes. Example: the service's list has index 3 and
	 * its item matches the service's current item, so the new list is set to 3; otherwise the
	 * current item is looked up in the new list by item, then by URL.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (service != null && newPlaylist != null) {
			Playlist servicePlaylist = service.getPlaylist();
			// With no service playlist, the new one is simply installed.
			if (servicePlaylist != null) {
				Playlist.getLock();
				// This compares the service playlist object with the new one. When they are the
				// same object, the current index is already right and no lookup is needed.
				if (servicePlaylist != newPlaylist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// -1 or a mismatch triggers the lookup; a null current item leaves -1, and an
					// index invalid for the new list leaves its current index as it was.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), service.getCurrentItem())) {
						AudioItem currentItem = service.getCurrentItem();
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
				// The playback state is copied even when both references are the same object.
				newPlaylist.playbackState = service.getState();
			}
			service.setPlaylist(newPlaylist);
			service.trackIndex = 0;
		}
	}

	/**
	 * statusText keeps the last title for the instance state and for the no_track comparisons
	 * elsewhere.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise tests for
	 * the file on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Re-finds seekBar on every call. Controls are live only while the service plays this
	 * playlist; otherwise everything resets to the idle state with the no_track title.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (service != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (service.isPrepared()) {
					seekBar.setMax(service.getDuration());
					// The service title is taken only when titleView has not been looked up,
					// statusText is unset, or it shows the placeholder, so an error or blank set
					// by a receiver is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(service.getNowPlayingText());
					}
					int progress = service.getCurrentPosition();
					String timeText;
					// -1 from the service shows 0:00; a duration of -1 below does the same for the
					// total.
					if (progress != -1) {
						seekBar.setProgress(progress);
						timeText = TimeFormatter.format(progress);
					} else {
						seekBar.setProgress(0);
						timeText = "0:00";
					}
					setCurrentTimeText(timeText);
					int duration = service.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					if (service.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// The listener is replaced on each call. User drags seek the service only while it
				// plays this playlist, but the elapsed label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && service != null) {
							if (isPlayingCurrentPlaylist()) {
								service.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(service.isPlaying());
			} else {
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
			}
		}
	}

	/**
	 * Defaults to true; only a TelephonyManager reporting PHONE_TYPE_NONE makes it false.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * Pause shows only when isActive is true and the service plays this playlist; otherwise play
	 * shows. Example: a service playing another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean isActive) {
		boolean isRunning = isActive && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isRunning) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isRunning) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkHelper != null) {
			blinkHelper.start();
		}
	}

	/**
	 * Needs currentTimeView; when it is set, the label is made visible so a stop mid-blink does
	 * not leave the time hidden.
	 */
	private void stopBlinking() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 if none was saved.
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
	 * Stores the first fully visible row (0 when none is fully visible) in the activity's private
	 * preferences, plus the playlist's playback state name and current index.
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
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before the method
					// returns.
					editor.commit();
				}
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
	 * the scroll position and handles any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio287288));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && service != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
				// && binds before ||: the track plays if the service is stopped, or is paused on a
				// different playlist. Example: a service paused on this same playlist, or one that
				// is playing, is left as it is.
				if (service.isStopped() || service.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Without a pending track, nothing happens unless autoPlayFirst is set.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(service.getPlaylist());
				if (service.isStopped() || service.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Keys mirror those read in onCreate. The dialog scroll offset is read live and written only
	 * while dialog 2 is showing; otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshing);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dlg, int which) {
								// Closing the dialog clears showingTrackInfo so it is not saved as
								// open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						// Cancelling stops a running fetch and discards the dialog, so the next
						// showDialog(3) creates it afresh.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// An empty or null value hides heading, divider and text together; the album,
				// year, stream and description blocks below follow the same rule.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView trackInfoScrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null) {
							// Posted so scrolling happens after layout, restoring trackInfoScrollY
							// kept across a configuration change.
							trackInfoScrollView.post(new Runnable() {
								@Override
								public final void run() {
									trackInfoScrollView.scrollTo(0, trackInfoScrollY);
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
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem gettingItem = pendingItem;
			if (gettingItem != null) {
				// Live streams fetch metadata only when hasNewHtml says the URL differs from
				// lastHtml; otherwise dialog 2 opens at once with empty info.
				if (gettingItem.streamType.isLive()) {
					if (hasNewHtml(gettingItem.url)) {
						pendingItem = gettingItem;
						Audio287288$16 callback = new Audio287288$16(this, gettingItem);
						MetadataTask2 task = new MetadataTask2(callback);
						infoTask = task;
						task.execute(new String[]{gettingItem.url});
						return;
					}
					showTrackInfo(gettingItem, TrackInfo2.empty());
					return;
				}

				pendingItem = gettingItem;
				Audio287288$17 callback = new Audio287288$17(this, gettingItem);
				// Bundled assets are read through an AssetFileDescriptor. Example: folder "music"
				// and url "a.mp3" open "music/a.mp3"; a null or empty folder opens "a.mp3".
				if (gettingItem.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					infoTask = task;
					try {
						String trackPath = gettingItem.url;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + trackPath : trackPath;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Audio287288$18(this, gettingItem));
						}
						return;
					}
				}
				// Other items go to MetadataTask with their URL.
				MetadataTask task = new MetadataTask(callback);
				infoTask = task;
				task.execute(new String[]{gettingItem.url});
				return;
			}
			// With no pending item there is nothing to fetch, and a toast reports the info as
			// unavailable.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Toast.makeText(Audio287288.this, getString(R.string.track_info_unavailable),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * For expandable playlists, a return to the activity rereads the manager's status: EXPANDED
	 * triggers a new expansion, SAVED a load with the one-day age limit, and other statuses change
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio287288_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarFontColor, int toolbarSwatchColor) {
		if (toolbarFontColor != -1) {
			toolbarColor = toolbarFontColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(toolbarSwatchColor);
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		service = null;
		if (blinkHelper != null) blinkHelper.stop();
		super.onDestroy();
	}

	/**
	 * Moves the playlist cursor before anything else, so the selection changes even when the
	 * adapter has no item at that index. With an item and a service, it starts playback and, if no
	 * connection is live yet, binds with the same intent; onServiceConnected then redraws.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null && service != null) {
			service.setPlaylist(playlist);
			service.trackIndex = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.obviZo.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and playlist, updates the indicator, stores the name under
	 * REPEAT_MODE and toasts any non-empty message. The menu passes null, so changes made there
	 * show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (service != null) {
			service.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled again only when there is no
	 * local list or hasSameOrder reports a different order. The mode is stored under
	 * PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		Playlist savedPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (service != null) {
			savedPlaylist = service.getPlaylist();
		}
		if (savedPlaylist != null) {
			savedPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !savedPlaylist.hasSameOrder(playlist)) {
					savedPlaylist.shuffle();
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
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored name must match a ShuffleMode constant, since valueOf throws otherwise;
	 * SEQUENTIAL is the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * One Toast is reused, so each new message replaces the text of the previous one.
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
	 * -1 means no swatch: the accent comes from the toolbar theme's primary text colour, or keeps
	 * its placeholder if the theme attribute is missing. The inactive colour is the theme's
	 * secondary colour for that accent, or the accent itself without a theme. Shuffle and repeat
	 * are tinted inactive here; updateModeIndicators re-tints them by mode.
	 */
	private void applyThemeColors(int toolbarSwatchColor) {
		if (toolbarSwatchColor == -1) {
			int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				toolbarSwatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = toolbarSwatchColor;
			}
		} else {
			accentColor = toolbarSwatchColor;
		}
		inactiveColor = accentColor;

		int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}

		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}

	/**
	 * Background pass that reconciles cache entries with files on disk and network policy, and
	 * marks the service's current item as playing, streaming or paused. It reads activity fields
	 * from a worker thread and returns true when any entry changed, so onPostExecute redraws the
	 * list.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audio287288 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean result = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean allowCaching = NetworkState.isCacheAllowed();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				// With a service bound, entries are reconciled and playback state is mirrored;
				// without one, only the flag and downloaded state are reconciled.
				if (activity.service != null) {
					boolean match = currentPlaylist.isSamePlaylist(activity.service.getPlaylist());
					// match is false when the service plays another playlist, which also rules out
					// the current-item branch below.
					AudioItem currentItem = match ? activity.service.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// The loop checks isCancelled on each step, so the cancel in onStop ends it
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						boolean sameItem = item.isSame(currentItem);
						if (activity.cacheService.isDownloaded(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							// A flagged entry keeps its flag only while caching is allowed and its
							// file exists; otherwise setFlag clears it.
							if (cacheItem.pinned) {
								if (!(allowCaching && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.cacheService.setFlag(url, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// An unflagged DOWNLOADED entry is flagged when caching is allowed
								// and its file exists; otherwise it drops back to NONE.
								if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setFlag(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							// QUEUED remote, non-live items start downloading when downloads are
							// allowed. The state tested here is the one read before any update
							// above.
							if (allowDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isRemote() && !item.streamType.isLive()) {
									activity.cacheService.downloadIfAbsent(item.url);
								}
							} else if ((state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) && (!match || !sameItem)) {
								// A PLAYING or STREAMING entry that is not the service's current
								// item is marked STOPPED.
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// Runs for the current item whether or not it is downloaded; a service
						// that is neither playing nor paused leaves the entry and the result
						// unchanged.
						if (match && sameItem) {
							if (activity.service.isPlaying()) {
								if (activity.service.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
								}
							} else if (activity.service.isPaused()) {
								activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							} else {
								continue;
							}
							result = true;
						}
					}
				} else {
					int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (activity.cacheService.isDownloaded(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.pinned) {
								if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setFlag(url, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (allowCaching && activity.isCachedFilePresent(cacheItem.fileName)) {
									activity.cacheService.setFlag(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			// Redraws only for a finished, uncancelled pass that changed something.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
