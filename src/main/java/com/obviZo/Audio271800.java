/*
 * Shows one audio playlist with transport controls and per-track context actions, binding in
 * onStart to AudioService for playback and AudioCacheService for download caching, and undoing
 * both in onStop. The playlist is built inline from resource arrays, or, when
 * Playlist.isExpandable says so, loaded or expanded by Audio271800_PlaylistManager, whose local
 * broadcasts reach PlaylistManagerReceiver, which installs the result. Playback state comes back
 * through AudioServiceReceiver broadcasts and a one-second progress poll that drive the seek bar,
 * time labels, title and play/pause buttons. Shuffle and repeat modes are persisted in shared
 * preferences and written to both the activity's playlist and the service's. Ringtone,
 * notification and alarm actions chain a write-settings check, a storage permission request and
 * SetRingtoneService, carrying the pending request in permRequestCode and permRequestType.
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

import com.obviZo.Playlist.RepeatMode;
import com.obviZo.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio271800 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Delay between progressRunnable polls while audio is playing, and also the first delay
	 * refreshPlaybackUi uses when it schedules the poll.
	 */
	private static final long UPDATE_INTERVAL = 1000; 						// in ms (1 second)

	/**
	 * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog cycle; showTrackInfo
	 * removes the DIALOG_GETTING_TRACK_INFO progress dialog and then shows this one.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	private static boolean firstRun = true;

	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view is found; saved across
	 * recreation and compared with the no_track string to decide whether a newer title may
	 * overwrite it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver stateReceiver;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; onStop
	 * unbinds the cache service only while it is true.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so a sync never
	 * outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;

	/**
	 * Scroll offset of the track-info description, read from the live dialog in
	 * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what DIALOG_TRACK_INFO displays; setTrackInfo fills them and they
	 * are saved and restored so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; while non-null onCreate treats a track-info request as
	 * pending, and onPrepareDialog starts the fetch for it.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata or asset task; kept so the progress dialog's cancel listener and
	 * onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against each URL by isNewTrackInfo; volatile so a read on any thread sees the
	 * latest write.
	 */
	volatile String lastBadUrl;

	/**
	 * True when the resource arrays need the playlist manager to load or expand the playlist;
	 * selects the load, save and refresh paths in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Cleared in onCreate and after any auto-start, so track 0 starts at most once per request.
	 */
	private boolean needsRefresh;  // True to start playing track 0 once the playlist and service are ready
	/**
	 * Set when the framework asks for a non-configuration instance and cleared again in onPause.
	 */
	private boolean isRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that the refresh spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later; also carried across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; cleared by its OK button and cancel
	 * listener, and saved so the dialog can be restored.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private AdViewHolder cacheHelper;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 marks the colour as not yet resolved; onCreate fills it from AppUtils.getAccentColor.
	 */
	int accentColor = -1;
	/**
	 * Pending ringtone request: the code is 1, 2 or 3 for ringtone, notification or alarm sound,
	 * and permRequestType holds the playlist position; -1 in both means nothing is pending.
	 */
	private int permRequestCode = -1;
	private int permRequestType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created once by showToast and then only given new text, so quick mode changes update one
	 * Toast object rather than create more.
	 */
	private Toast toast = null;
	/**
	 * Tint colours for the control icons; applyToolbarColor replaces both, secondaryColor being
	 * derived from primaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * bindRequested is set when bindService is called, serviceBound when the connection callback
	 * arrives; onStop unbinds if either is set, since a bind may still be pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blink tick, so currentTimeView alternates between hidden and visible while
	 * paused.
	 */
	private boolean textVisible = false;

	/**
	 * Created with the activity, so runnables posted from task callbacks run on the main thread
	 * where dialogs may be changed.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read once in onCreate; -1 until then.
	 */
	private int rotation = -1;
	/**
	 * Track to start from the launching intent's AutoPlayTrack extra, -1 for none; used once by
	 * whichever of onServiceConnected or setupRecyclerAdapter first finds both playlist and
	 * service present.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Receives the AudioService binding and reconciles the activity's playlist with the one the
	 * service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder whose service field yields the AudioService instance
			// through get().
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;

			// Redraws from the service state before the playlist reconciliation below, so controls
			// are correct even when no playlist exists yet.
			refreshPlaybackUi();

			// A paused service playing this playlist makes the elapsed-time label blink, as the
			// Paused broadcast does.
			if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				// A non-empty service playlist that is the same playlist as ours replaces the
				// activity's copy, so both share one object and one current index; a different
				// non-empty playlist is left alone, and an empty or missing one is replaced by
				// ours.
				Playlist source = audioService.getPlaylist();
				if ((source != null) && (source.size() != 0))
				{
					if (playlist.isSamePlaylist(source))
					{
						playlist = source;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(source);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}

				// An explicit auto-play index wins over needsRefresh; both are cleared so a later
				// reconnection does not restart playback.
				if (autoPlayTrackIndex >= 0)
				{
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					needsRefresh = false;
				}
				else if (needsRefresh)
				{
					playTrack(0);
					needsRefresh = false;
				}
			}

			// Indicators run last, after the playlist that getShuffleMode and getRepeatMode may
			// read has been settled.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is reset; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Receives the AudioCacheService binding and starts a cache-state sync once the service is
	 * reachable.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;

			// The current cache file is set before mergeAndDelete is handed the activity-specific
			// file name, so that call runs with the current file already chosen.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio271800_cache.dat");

			// The task reads activity fields in the background, so its activity reference must be
			// assigned before execute.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio271800.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips textVisible after applying it: starting from false the first tick hides the
	 * label, the next shows it, and so on until showTimeDisplay stops the timer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer
	(
		new Runnable()
		{
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
					textVisible = !textVisible;
				}
			}
		}
	);

	/**
	 * Polls the service position into the seek bar and time label, rescheduling itself only while
	 * the service reports playing, so pausing or stopping ends the loop until refreshPlaybackUi
	 * posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int msec = audioService.getCurrentPosition();
					// -1 means the service has no position; the label then shows 0:00.
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					else
					{
						seekBar.setProgress(msec);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(this, UPDATE_INTERVAL);
					}
				}
			}
		}
	};


	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio271800_activity_title);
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
	protected boolean isDetailActivity()
	{
		return false;
	}


	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared helper with the "material" argument.
		return activityHelper.isParentReachable(this, "material");
	}


	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		// Candidate parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code requestWriteSettingsPermission uses for the system write-settings
		// screen; on return the storage step continues if the permission was granted and a request
		// is pending, otherwise the pending request is dropped.
		if (requestCode == 50)
		{
			boolean canWrite = canWriteSettings();

			if (canWrite)
			{
				if ((permRequestCode != -1) && (permRequestType != -1))
				{
					requestStoragePermissionAndSet(permRequestCode, permRequestType);
				}
			}
			else
			{
				permRequestCode = -1;
				permRequestType = -1;
			}
		}

		// The superclass still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Dispatches transport and mode buttons by view id; without a bound service play, pause and
	 * stop do nothing.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play always hands the activity's playlist to the service first, then sends
					// the play action with the playlist's current index, or 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.obviZo.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist, previous is delegated to it;
				// otherwise only the local cursor moves and the list is redrawn so the highlighted
				// row follows.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances when it owns this playlist,
				// otherwise the local cursor moves with a MANUAL reason.
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between two states; any mode other than SEQUENTIAL turns shuffle
				// off.
				ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					{
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
				case ONE_TRACK:
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
				case ALL_TRACKS:
					{
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}


	/**
	 * The item id carries the playlist position, since onCreateItemContextMenu adds each item with
	 * the position as its id, and the group id selects the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		// Items whose id is NO_POSITION go straight to the superclass.
		if (position != RecyclerView.NO_POSITION)
		{
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// Ringtone, notification and alarm share one flow: writable settings lead to the
			// storage permission step, otherwise the write-settings screen is requested first; the
			// group number travels along as the request code.
			case 1:
				{
					if (showRingtoneOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
			case 2:
				{
					if (showNotificationOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
			case 3:
				{
					if (showAlarmOption)
					{
						if (canWriteSettings())
						{
							requestStoragePermissionAndSet(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
			case 4:
				{
					if (showShareOption)
					{
						// Sharing builds text from the selected item; an empty result falls back
						// to the listening_to string with the app name, and with no playlist or
						// item only an error toast appears.
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								String text = buildNowPlayingText(audioItem);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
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

						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				}
			case 11:
				{
					// Download-then-play applies only to remote, non-live items; a play intent for
					// the service is built and wrapped in a PendingIntent that the cache service
					// is given to fire after the download.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && (!audioItem.streamType.isLive()))
						{
							// Queue a play intent that is fired once the track has been downloaded.
							int requestCode = RequestCodes.next();

							Playlist pendingPlaylist = playlist;
							String itemName = audioItem.title;
							Intent audioServiceIntent = new Intent("com.obviZo.audio.action.PLAY", null, this, AudioService.class);
							audioServiceIntent.putExtra("com.obviZo.extra.TRACK_INDEX", position);
							audioServiceIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
							if (pendingPlaylist != null)
							{
								audioServiceIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", pendingPlaylist.id);
							}
							// Besides the track index, the play intent carries the playlist id,
							// the manager's action prefix, the title when non-empty, and a
							// PendingIntent for loading the saved playlist file.
							audioServiceIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX", Audio271800_PlaylistManager.getActionPrefix());

							if (itemName != null && (!itemName.isEmpty()))
							{
								audioServiceIntent.putExtra("com.obviZo.extra.TITLE", itemName);
							}

							Intent playlistIntent = Audio271800_PlaylistManager.makeLoadIntent(this, "Audio271800_playlist.json");
							audioServiceIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

							PendingIntent serviceIntent = PendingIntent.getService(this, requestCode, audioServiceIntent, 0);
							if (serviceIntent != null)
							{
								// With the cache service bound the download is requested directly;
								// otherwise a DOWNLOAD intent with AUTOPLAY true starts the
								// service with the same PendingIntent.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.url, false, true, serviceIntent);
								}
								else
								{
									Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", serviceIntent);
									startService(cacheIntent);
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
				}
			case 12:
				{
					// Download only: remote, non-live items are passed to downloadIfAbsent, or to
					// a DOWNLOAD intent with AUTOPLAY false when the cache service is not bound.
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if ((audioItem != null) && audioItem.isRemote() && (!audioItem.streamType.isLive()))
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadIfAbsent(audioItem.url);
							}
							else
							{
								Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
			case 13:
				{
					// Cancelling needs the bound cache service; there is no intent fallback here.
					if ((playlist != null) && (audioCacheService != null))
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
			// Both groups simply play the selected position.
			case 14:
			case 15:
				{
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
			// Pause acts only when the row is the current track of the playlist the service is
			// playing.
			case 16:
				{
					if (audioService != null)
					{
						boolean isCurrentPlaylistAndTrack = isCurrentPlaylistPlaying() && ((playlist != null) && playlist.isCurrentIndex(position));
						if (isCurrentPlaylistAndTrack)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
			// Stop uses the same current-track test as pause.
			case 17:
				{
					if (audioService != null)
					{
						boolean isCurrentPlaylistAndTrack = isCurrentPlaylistPlaying() && ((playlist != null) && playlist.isCurrentIndex(position));
						if (isCurrentPlaylistAndTrack)
						{
							audioService.trackIndex = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
			// Restart-from-beginning: for the current track the service seeks to 0 and the cache's
			// saved progress is zeroed; for other tracks only the saved progress is zeroed, which
			// needs the cache service; the local needsRefresh shadows the field and only decides
			// the redraw.
			case 18:
				{
					if (audioService != null)
					{
						if (playlist != null)
						{
							boolean isCurrentPlaylistAndTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(position);
							boolean needsRefresh;
							if (isCurrentPlaylistAndTrack)
							{
								audioService.trackIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null)
								{
									audioCacheService.setProgress2(playlist.getUrl(position), 0);
								}
								needsRefresh = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress2(playlist.getUrl(position), 0);
								needsRefresh = true;
							}
							else
							{
								needsRefresh = false;
							}

							if (needsRefresh)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				}
			// Deletes the cached copy, directly when the cache service is bound, otherwise through
			// a DELETE intent.
			case 19:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.url);
							}
							else
							{
								Intent cacheIntent = new Intent("com.obviZo.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.obviZo.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
			// Remembers the item and opens the progress dialog; onPrepareDialog then starts the
			// fetch for pendingItem.
			case 6:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}
			default:
				{
					// Unknown groups go to the superclass; every handled group returns true below.
					return super.onContextItemSelected(item);
				}
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls, restores saved dialog and menu state, then either builds the
		// playlist inline or asks the playlist manager for it.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio271800_activity_title);

		// The controls layout is inflated into the stub; setInflatedId(View.NO_ID) keeps the ids
		// defined in the inflated layout.
		ViewStub children = (ViewStub) findViewById(R.id.music_controls);
		if (children != null)
		{
			children.setLayoutResource(R.layout.music_controls);
			children.setInflatedId(View.NO_ID);
			View temp = children.inflate();
			if (temp == null)
			{
				children.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// The recycler must exist in audio_main, since this and many later methods use
		// recyclerView without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
		{
			accentColor = AppUtils.getAccentColor(this);
		}

		// A track-info dialog that was showing, or a fetch that was in progress, marks track info
		// as pending; the flag later selects the playlist load age.
		boolean trackInfoPending;
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Menu and playlist flags come back under the same keys onSaveInstanceState writes.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent, meaning nothing to auto-play.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		needsRefresh = false;

		// When the manager is idle, an expandable playlist is requested through loadPlaylist and
		// the refresh action is shown, while a fixed one is built here from the resource arrays
		// and shown at once.
		if (!Audio271800_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio271800_track_types, R.array.Audio271800_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The maximum age is 86,400,000 ms, i.e. 24 hours, when no track info is pending,
				// and 0 otherwise.
				loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
				// The same id that expandPlaylist gives its builder.
				playlistExpander.id = "Audio271800/playlist_9";
				playlistExpander = playlistExpander.addTracks(this, R.array.Audio271800_track_files, R.array.Audio271800_track_titles, R.array.Audio271800_track_descriptions, R.array.Audio271800_track_types);
				playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerName = getClass().getName();

				playlist = playlistExpander.build();
				setupRecyclerAdapter();
			}
		}
		else
		{
			// The manager is already busy: flags are recomputed only on a fresh start, since a
			// restore brought them back, and the spinner runs if an expansion is underway; the
			// result arrives through PlaylistManagerReceiver.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio271800_track_types, R.array.Audio271800_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio271800_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the text colour from the toolbar theme.
		applyToolbarColor(-1);
	}


	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Builds the two managed dialogs; their content is filled each time in onPrepareDialog.
		Dialog result = null;

		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton
					(
						android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag stops onSaveInstanceState from marking the
								// dialog for reopening.
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();

				break;
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog pd = new ProgressDialog(this);
				result = pd;

				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the fetch, forgets the item
							// and removes the managed dialog, so the next request builds a fresh
							// one.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					}
				);

				break;
			}
		default:
			{
				result = super.onCreateDialog(id);
				break;
			}
		}

		return result;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		// The share item is forced onto the toolbar with its icon; the refresh item is kept only
		// when needRefreshAction is set, and a spin requested before the menu existed starts now.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onDestroy()
	{
		// May be in the middle of getting track info.
		if (trackInfoTask != null)
		{
			// A running fetch is cancelled and all playback references dropped so no callback
			// works on this destroyed instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;

		// The blink timer is stopped so it stops toggling the time label.
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// result tells whether the item was handled here; unhandled items, including both shuffle
		// entries, fall through to the superclass.
		int itemId = item.getItemId();

		boolean result = false;

		switch (itemId)
		{
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				result = true;
				break;
			}
		case R.id.refresh:
			{
				// The scroll position is saved before expanding, so restoreListScroll can return
				// to it when the new list is installed.
				saveListScroll();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				result = true;
				break;
			}
		case R.id.share:
			{
				String text = "";

				// A prepared service supplies the text: its now-playing text unless it is the
				// no_track placeholder, plus the item URL when shouldShareUrl allows; otherwise
				// the playlist's current item is described by buildNowPlayingText.
				if ((audioService != null) && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShareUrl())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				result = true;
				break;
			}
		case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
		case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
		case R.id.repeat_mode_off:
			{
				// Repeat items are reported as handled only when a playlist exists.
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
		case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
		case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
		case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				result = true;
				break;
			}
		}

		// Returns true for handled items, otherwise the superclass's answer.
		return result ? true : super.onOptionsItemSelected(item);
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// The list position is saved on each pause, so a later restoreListScroll starts there.
		saveListScroll();

		isRetained = false;
	}


	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		// Each section hides its heading, divider line and text together when its value is null or
		// empty, and shows them with the text otherwise.
		case DIALOG_TRACK_INFO:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null)
					{
						// An empty title is replaced by the track_has_no_title string rather than
						// hidden.
						view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (view != null)
						{
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after layout, when the description's
							// height is known and the saved offset can be reached.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null)
							{
								scroll.post
								(
									new Runnable()
									{
										@Override
										public final void run()
										{
											scroll.scrollTo(0, trackInfoScrollY);
										}
									}
								);
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (view != null)
						{
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		case DIALOG_GETTING_TRACK_INFO:
			{
				// Starts the fetch suited to the item: live streams use MetadataTask2, assets use
				// AssetInfoTask on an opened asset descriptor, and anything else uses MetadataTask
				// on the URL.
				final AudioItem audioItem = pendingItem;
				if (audioItem != null)
				{
					if (audioItem.streamType.isLive())
					{
						// A live URL equal to lastBadUrl skips the fetch and shows empty track
						// info at once.
						if (isNewTrackInfo(audioItem.url))
						{
							pendingItem = audioItem;
							MetadataTask2 metadataTask = new MetadataTask2(new Audio271800$16(this, audioItem));
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{audioItem.url});
							return;
						}

						showTrackInfo(audioItem, TrackInfo2.empty());
						return;
					}

					pendingItem = audioItem;

					if (audioItem.isAsset())
					{
						AssetInfoTask infoTask = new AssetInfoTask(new Audio271800$17(this, audioItem));
						trackInfoTask = infoTask;

						try
						{
							String assetPath = audioItem.url;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is prefixed with the playlist folder when one is set,
							// for example folder "audio" and url "a.mp3" give "audio/a.mp3".
							String path = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
							infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							return;
						}
						catch (IOException e)
						{
							// When the asset cannot be opened the pending state is cleared and a
							// runnable for this item is posted on the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null)
							{
								handler.post(new Audio271800$18(this, audioItem));
							}
							return;
						}
					}

					MetadataTask itemMetadataTask = new MetadataTask(new Audio271800$17(this, audioItem));
					trackInfoTask = itemMetadataTask;
					itemMetadataTask.execute(new String[]{audioItem.url});
					return;
				}

				// With no pending item, such as after a cancelled fetch, the progress dialog is
				// removed from a posted runnable instead of from within its own preparation.
				if (handler != null)
				{
					handler.post
					(
						new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					);
				}
				break;
			}
		}
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entry that matches the current shuffle and repeat modes, so the radio
		// groups reflect preferences each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				ShuffleMode active = getShuffleMode();
				MenuItem subItem = subMenu.findItem((active == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				RepeatMode active = getRepeatMode();

				int id = R.id.repeat_mode_off;
				switch (active)
				{
				case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}
				case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}
				case OFF:
					{
						break;
					}
				}

				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// Request codes 1 to 3 match the ringtone, notification and alarm groups; permRequestType
		// holds the position saved before asking.
		switch (requestCode)
		{
		case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(permRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		// The pending request is cleared whatever the outcome, including codes passed to the
		// superclass.
		permRequestCode = -1;
		permRequestType = -1;
	}


	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Back from the background, an expandable playlist is refreshed from the manager: an
		// EXPANDED status triggers a new expansion, a SAVED status a load accepting files up to 24
		// hours old.
		if (playlistExpandable)
		{
			AdManager.reset();

			PlaylistStatus playlistStatus = Audio271800_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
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
		// Marks that the activity is going through a configuration change; onPause clears the
		// mark.
		isRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved only when a fetch is in progress; onCreate treats its presence
		// as pending track info.
		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is left out and onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}


	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the services and registers the local receivers that were undone in onStop, then
		// redraws the playback controls.
		playerType = PodcastPreferences.getPlayerType(this);

		// The bind carries the START action; BIND_AUTO_CREATE creates the service if needed, and
		// bindRequested prevents a second bind before the first connects.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if it is null, so repeated onStart calls do not
		// register it twice; all three go through LocalBroadcastManager.
		if (stateReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
			filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.obviZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			stateReceiver = new AudioServiceReceiver();
			if (stateReceiver != null)
			{
				broadcastManager.registerReceiver(stateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obviZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obviZo.Audio271800.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects this shows the idle state, because isCurrentPlaylistPlaying
		// is false while audioService is null.
		refreshPlaybackUi();
	}


	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && (!Audio271800_PlaylistManager.isSavingOrExpanding(this)))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds when a bind is connected or merely requested, then clears both flags so onStart
		// binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (stateReceiver != null)
		{
			broadcastManager.unregisterReceiver(stateReceiver);
			stateReceiver = null;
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

		// The cached title and seek bar views are dropped so the next setTrackTitle and
		// refreshPlaybackUi look them up again.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}


	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no background colour was picked, leaving the controls bar as it was; the text
		// colour is applied in either case.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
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

			if ("com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.obviZo.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}


	/**
	 * Builds "Title (Artist, Album, Year)" with only the parts present, plus the URL when the item
	 * allows sharing it. E.g. title "Song", artist "A", year "1999" gives "Song (A, 1999)".
	 * Without a title it falls back to the URL. A non-empty result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem)
	{
		String text = "";

		if (audioItem != null)
		{
			String temp = audioItem.title;

			if ((temp != null) && (temp.length() > 0))
			{
				text = temp;

				String songArtist = audioItem.artist;
				String songAlbum = audioItem.album;
				String songYear = audioItem.year;

				boolean hasArtist = (songArtist != null) && (songArtist.length() > 0);
				boolean hasAlbum = (songAlbum != null) && (songAlbum.length() > 0);
				boolean hasYear = (songYear != null) && (songYear.length() > 0);

				// Without an artist, album "B" and year "2001" give "Song (B, 2001)"; with only
				// the title no parentheses are added.
				if (hasArtist || hasAlbum || hasYear)
				{
					text = text + " (";

					if (hasArtist)
					{
						text = text + songArtist;

						if (hasAlbum)
						{
							text = text + ", " + songAlbum;
						}

						if (hasYear)
						{
							text = text + ", " + songYear;
						}
					}
					else if (hasAlbum)
					{
						text = text + songAlbum;

						if (hasYear)
						{
							text = text + ", " + songYear;
						}
					}
					else if (hasYear)
					{
						text = text + songYear;
					}

					text = text + ")";
				}

				// The URL is appended only on the titled path, since an untitled item already uses
				// the URL as its whole text.
				if (audioItem.shouldShareUrl())
				{
					if (text.length() > 0)
					{
						text = text + " ";
					}
					text = text + audioItem.url;
				}
			}
			else if ((audioItem.url != null) && (audioItem.url.length() > 0))
			{
				text = audioItem.url;
			}
		}

		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}


	private void savePlaylist()
	{
		// The playlist reaches the manager through its static setCurrentPlaylist, set before the
		// SAVE intent starts the service.
		Intent intent = new Intent("com.obviZo.Audio271800.PlaylistManager.action.SAVE", null, this, Audio271800_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271800_playlist.json");
		Audio271800_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	private void loadPlaylist(long maxAgeMilliSeconds)
	{
		// Answers come back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts, which
		// PlaylistManagerReceiver handles.
		Intent intent = new Intent("com.obviZo.Audio271800.PlaylistManager.action.LOAD", null, this, Audio271800_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271800_playlist.json");
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSeconds);
		startService(intent);
	}


	private void setTrackInfo(AudioItem requester, TrackInfo2 result)
	{
		String text;
		// With a usable result, a non-empty song title is appended to the item title after two
		// line separators, e.g. "Station", a blank line, then "Song"; the shoutcast text lists
		// online or offline status, current and unique listeners, peak, maximum and bitrate, one
		// per line.
		if ((result != null) && (result != TrackInfo2.empty()))
		{
			String LINE_SEPARATOR = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0)
			{
				trackInfoTitle = requester.title + LINE_SEPARATOR + LINE_SEPARATOR + result.getSongTitle();
			}
			else
			{
				trackInfoTitle = requester.title;
			}

			// A non-zero streamStatus counts as online.
			text = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + LINE_SEPARATOR +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + LINE_SEPARATOR +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + LINE_SEPARATOR +
				getString(R.string.metadata_max_listeners, result.maxListeners) + LINE_SEPARATOR +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		else
		{
			trackInfoTitle = requester.title;
			text = "";
		}

		trackInfoShoutcast = text;
		// Artist, album and year are emptied so those sections are hidden for stream info; the
		// description comes from the playlist item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = requester.description;
	}


	void showTrackInfo(final AudioItem requester, final TrackInfo2 result)
	{
		// Task and pending item are cleared at once, while the dialog switch is posted to the
		// main-thread handler because this may run from a task callback.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post
			(
				new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setTrackInfo(requester, result);
						// A new result always opens scrolled to the top.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewTrackInfo(requester.url);
					}
				}
			);
		}
	}


	private boolean isNewTrackInfo(String url)
	{
		// True for any non-null URL other than lastBadUrl; while lastBadUrl is null every non-null
		// URL counts as new.
		return (url != null) && !url.equals(lastBadUrl);
	}


	private boolean isCachedFilePresent(String fileName)
	{
		// Needs the bound cache service and a non-empty name, then checks the file path it
		// reports.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
	}


	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as NO_POSITION are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}


	private static String getEventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	private boolean hasTelephony()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager is treated as having telephony; only a device reporting
		// PHONE_TYPE_NONE counts as lacking it.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	private boolean canWriteSettings()
	{
		// Before API 23 (M) there is no runtime write-settings grant, so writing is taken as
		// allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}


	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}


	private String getSoundTypeName(int soundType)
	{
		int id;
		// Maps the three RingtoneManager types to display names; any other value throws
		// IllegalArgumentException.
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			{
				id = R.string.ringtone;
				break;
			}
		case RingtoneManager.TYPE_NOTIFICATION:
			{
				id = R.string.notification_sound;
				break;
			}
		case RingtoneManager.TYPE_ALARM:
			{
				id = R.string.alarm_sound;
				break;
			}
		default:
			{
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}

		return getString(id);
	}


	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index)
	{
		// Group ids added here match the cases in onContextItemSelected, and every item id is the
		// row index.
		if ((playlist != null) && playlist.isValidIndex(index))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				PlaylistAdapter.addTrackItems(menu, audioItem, index);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with telephony; the other entries
			// depend on their show flags alone.
			if (showRingtoneOption && hasTelephony())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}


	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument; back-press
		// cancellation goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}


	private void requestStoragePermissionAndSet(int requestCode, int position)
	{
		// Records the pending request so the permission result, or a return from the settings
		// screen, can finish it.
		permRequestCode = requestCode;
		permRequestType = position;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the permission is requested only after the user confirms
			// the explanation dialog, with permRequestCode as request code; declining or
			// cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showPermissionDialog
				(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							if (which == DialogInterface.BUTTON_POSITIVE)
							{
								ActivityCompat.requestPermissions(Audio271800.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequestCode);
							}
							else
							{
								permRequestCode = -1;
								permRequestType = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permRequestCode = -1;
							permRequestType = -1;
						}
					}
				);
				return;
			}

			// The answer arrives in onRequestPermissionsResult under the same code 1, 2 or 3.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		// With storage already granted the sound is set at once and the pending request cleared.
		switch (requestCode)
		{
		case 1:
			{
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}
		case 2:
			{
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
		case 3:
			{
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		permRequestCode = -1;
		permRequestType = -1;
	}


	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		permRequestCode = requestCode;
		permRequestType = position;

		showPermissionDialog
		(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					// Opens the system write-settings screen for this package; onActivityResult
					// continues under request code 50.
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.obviZo"));
						startActivityForResult(intent, 50);
					}
					else
					{
						permRequestCode = -1;
						permRequestType = -1;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permRequestCode = -1;
					permRequestType = -1;
				}
			}
		);
	}


	private void playTrack(int trackIndex)
	{
		// The playlist's current index is set first, then the item is looked up through the
		// adapter; without an adapter item or a service nothing is sent.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;

		if ((audioItem != null) && (audioService != null))
		{
			// The service gets this playlist before the play action so the track index refers to
			// it.
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping titleView makes refreshPlaybackUi replace the title with the service's
			// now-playing text.
			titleView = null;

			// Without a live connection the same play intent is used to bind, and
			// onServiceConnected then redraws the controls.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}


	private void showTimeDisplay()
	{
		// Stopping the blink and forcing the label visible keeps it from staying hidden after a
		// pause ends.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}


	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}


	private void resetSeekBar()
	{
		// Views in these helpers are looked up lazily and cached in fields; onStop clears some of
		// them so they are looked up again.
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}


	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}


	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}


	private void setTrackTitle(String text)
	{
		// statusText is stored before the view lookup so the text survives in saved state even
		// when no title view exists.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}


	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while the service is playing this playlist; exactly one of the two
		// buttons is visible.
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}


	private void applyToolbarColor(int color)
	{
		// -1 takes the primary text colour of the toolbar theme; if the theme attribute resolves
		// to 0, primaryColor keeps its previous value.
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// The secondary colour starts as the primary one and is derived from it when a toolbar
		// theme exists; the shuffle and repeat indicators use it, all other controls use
		// primaryColor.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(primaryColor);
		}
	}


	private void refreshPlaybackUi()
	{
		// The seek bar is always looked up again here, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Controls are live only while the service is playing this playlist; otherwise
			// everything is reset to the idle, no-track state.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text is applied only when no title view is cached,
					// no status is known, or the status is the no_track placeholder, so a newer
					// title from a broadcast is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int msec = audioService.getCurrentPosition();
					if (msec != -1)
					{
						seekBar.setProgress(msec);
						setCurrentTimeText(TimeFormatter.format(msec));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					msec = audioService.getDuration();
					setTotalTimeText((msec != -1) ? TimeFormatter.format(msec) : "0:00");

					// Polling starts only while the service is playing; progressRunnable
					// reschedules itself from then on.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, UPDATE_INTERVAL);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Only user drags seek, and only when this playlist is playing; the
							// time label follows the thumb either way.
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isCurrentPlaylistPlaying())
									{
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{

						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{

						}
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				showTimeDisplay();

				// The list is redrawn so no row stays highlighted as playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	private void showToast(String text)
	{
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}


	private SharedPreferences getPrefs()
	{
		// Mode preferences live in a named file, separate from the getPreferences file used for
		// the list scroll.
		return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
	}


	private RepeatMode loadSavedRepeatMode()
	{
		RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields OFF; a stored name that is not a RepeatMode makes valueOf
			// throw.
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		return result;
	}


	private RepeatMode getRepeatMode()
	{
		RepeatMode repeatMode = loadSavedRepeatMode();
		// The fallbacks to the playlist, the service and OFF run only when loadSavedRepeatMode
		// returns null, which happens only if getPrefs returns null.
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					repeatMode = audioService.getRepeatMode();
				}
				else
				{
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}


	private ShuffleMode loadSavedShuffleMode()
	{
		ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields SEQUENTIAL; a stored name that is not a ShuffleMode makes
			// valueOf throw.
			result = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
		}

		return result;
	}


	private ShuffleMode getShuffleMode()
	{
		ShuffleMode shuffleMode = loadSavedShuffleMode();
		// As with repeat, the fallbacks run only when no preferences object is available.
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					shuffleMode = audioService.getShuffleMode();
				}
				else
				{
					shuffleMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}


	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			int color;
			// SEQUENTIAL sets the shuffle icon with the secondary tint; SHUFFLE keeps the current
			// drawable and uses the primary tint.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				}
			case SHUFFLE:
				{
					color = primaryColor;
					break;
				}
			default:
				{
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
			// ONE_TRACK gets the repeat-one icon; OFF and ALL_TRACKS share the repeat icon and
			// differ in tint, secondary for OFF and primary for ALL_TRACKS.
			switch (repeatMode)
			{
			case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				}
			case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				}
			case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				}
			default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}


	private void updateModeIndicators()
	{
		// Both indicators read the effective modes, preferences first.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}


	private void setShuffleMode(ShuffleMode shuffleMode, String text)
	{
		// The activity playlist is reshuffled on every switch to SHUFFLE; switching to SEQUENTIAL
		// only changes the mode field.
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;

			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				// The service's playlist is reshuffled only if its order differs from the
				// activity's, or if the activity has no playlist; when both fields hold one
				// object, the shuffle above has already reordered it.
				boolean needsShuffle = (playlist != null) ? (!audioServicePlaylist.hasSameOrder(playlist)) : true;
				if (needsShuffle)
				{
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// commit writes synchronously, so the mode is stored before a toast shows; menu callers
		// pass null text and get no toast.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}


	private void setRepeatMode(RepeatMode repeatMode, String text)
	{
		// The service, the activity playlist, the indicator and the preferences are all updated,
		// so any one of them can be read later.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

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

		if (text != null && text.length() > 0)
		{
			showToast(text);
		}
	}


	private void expandPlaylist()
	{
		Intent i = new Intent("com.obviZo.Audio271800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio271800_PlaylistManager.class);

		// The playlist published to the manager carries only the id, source, modes and owner;
		// track content is named by the resource array ids put on the intent below.
		Playlist.PlaylistBuilder playlistExpander = new Playlist.PlaylistBuilder(this);
		playlistExpander.id = "Audio271800/playlist_9";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerName = getClass().getName();
		Audio271800_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		i.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271800_track_files);
		i.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271800_track_titles);
		i.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271800_track_descriptions);
		i.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271800_track_types);

		i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271800_playlist.json");
		// The manager is asked to save after expanding, so the EXPANDED handler does not save
		// again.
		i.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(i);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		startRefreshAnimation();
	}


	private void setupRecyclerAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		// The first call creates the adapter; later calls only swap its playlist so the list keeps
		// its adapter.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271800));
		}
		else
		{
			PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (audioAdapter != null)
			{
				audioAdapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if ((playlist != null) && (audioService != null))
		{
			// Auto-play runs only when the service is stopped, or paused on another playlist;
			// because && binds tighter than ||, a service paused on this playlist is left alone.
			if (autoPlayTrackIndex >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else if (needsRefresh)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			}
			else
			{
				// With neither auto-play nor needsRefresh pending there is nothing to clear.
				return;
			}
			needsRefresh = false;
		}
	}


	private void saveListScroll()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is stored, or 0 when none is fully visible, together
			// with the playlist's playback state and current track.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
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


	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Only the row index is read back; 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}


	private boolean isCurrentPlaylistPlaying()
	{
		// True when the service's playlist is the same playlist as this one, whether it is
		// playing, paused or stopped.
		if (audioService != null)
		{
			if (playlist != null)
			{
				return playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return false;
	}


	private void startRefreshAnimation()
	{
		// Without a menu item yet, refreshSpinning records the request so onCreateOptionsMenu can
		// start it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		refreshSpinning = (refreshMenuItem == null);
	}


	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}


	// Carries the current track and playback state over to the newly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist target)
	{
		// The service keeps its own playlist unless it holds another object that is a different
		// playlist than the target; then this returns early without handing the target over.
		// Callers assign playlist = target first, so the check compares the service
		// copy with the newly loaded list.
		if ((audioService != null) && (target != null))
		{
			Playlist source = audioService.getPlaylist();
			if (source != null)
			{
				Playlist.getLock();
				if (source != playlist)
				{
					if (!source.isSamePlaylist(target))
					{
						return;
					}

					// If the service playlist has no current index, or its current item differs
					// from the service's current item, the position is looked up in the target,
					// first by item and then by URL; e.g. a service on a track now at index 4 of
					// the target gives activeTrack 4.
					int activeTrack = source.getCurrentIndex();
					if ((activeTrack == -1) || !AudioItem.areSame(source.getItem(activeTrack), audioService.getCurrentItem()))
					{
						AudioItem targetTrack = audioService.getCurrentItem();
						if (targetTrack != null)
						{
							activeTrack = target.indexOf(targetTrack);
							if (activeTrack == -1)
							{
								activeTrack = target.indexOf(targetTrack.url);
							}
						}
						else
						{
							activeTrack = -1;
						}
					}

					// An index of -1, or one beyond the target, leaves the target's current index
					// as it was.
					if (target.isValidIndex(activeTrack))
					{
						target.setCurrentIndex(activeTrack);
					}
				}

				// The target takes over the service's playback state whenever the service had a
				// playlist, even if it is this playlist.
				target.playbackState = audioService.getState();
			}
			audioService.setPlaylist(target);
			audioService.trackIndex = 0;
		}
	}


	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Installs playlists produced by the manager and reacts to its failures.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced, so it compares the service with
				// the previous playlist; a service without a playlist also counts.
				boolean isCurrentPlaylistAndTrack = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes from preferences override the ones stored in the loaded playlist.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio271800_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIndicators();
					// The loaded playlist is saved again with the current modes and track state.
					savePlaylist();

					if (isCurrentPlaylistAndTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();

					if ((audioService != null) && isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist: an expansion is started instead.
				expandPlaylist();
			}
			else if ("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylistAndTrack = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio271800_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);
					setupRecyclerAdapter();
					updateModeIndicators();

					if (isCurrentPlaylistAndTrack)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if ("com.obviZo.Audio271800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.obviZo.Audio271800.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
				if (error != null)
				{
					// The status extra is a PlaylistStatus name; only ERROR_EXPANDING is acted on,
					// by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(error);
					switch (status)
					{
					case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}


	private void setRingtone(final int id, int type)
	{
		// The id is the playlist position; storage, playlist and item must be available, live
		// streams are refused, and a ringtone needs telephony before SetRingtoneService gets the
		// item, folder and type.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (audioItem != null)
				{
					if (audioItem.streamType.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", audioItem);
						i.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
						startService(i);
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
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Brings cache records for this playlist in line with cache settings, files on disk and what
	 * the service is playing, and redraws the list when anything changed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		Audio271800 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object... params)
		{
			boolean result = false;

			Playlist currentPlaylist = activity.playlist;
			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Both network checks are read once per run.
				boolean cacheEnabled = NetworkState.isCacheAllowed();
				boolean downloadQueueEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// active item.
					AudioItem activeItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int lim = currentPlaylist.size();
					// The loop checks isCancelled each step, so cancelling from onStop ends it
					// early.
					for (int i = 0; (i < lim) && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						final String fromUri = audioItem.url;
						boolean isActiveItem = audioItem.isSame(activeItem);

						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							// A pinned entry whose caching is disallowed or whose file is missing
							// gets setFlag false; an unpinned DOWNLOADED entry gets setFlag true
							// when its file is usable, otherwise its state becomes NONE.
							if (cacheItem.pinned)
							{
								if (!(cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(fromUri, false);
									result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								result = true;
							}

							// The state tested here comes from the record read above, before any
							// change this loop made.
							CacheItem.CacheState itemState = cacheItem.state;
							// Queued downloads resume only when downloads are allowed and the item
							// is remote and not live.
							if (downloadQueueEnabled && (itemState == CacheItem.CacheState.QUEUED))
							{
								if (audioItem.isRemote() && (!audioItem.streamType.isLive()))
								{
									activity.audioCacheService.downloadIfAbsent(audioItem.url);
								}
							}
							else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!isCurrentPlaylist || !isActiveItem))
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The active item is marked STREAMING, PLAYING or PAUSED from the service
						// state; a stopped service leaves it unchanged.
						if (isCurrentPlaylist && isActiveItem)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
								}
								result = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service only the pin reconciliation runs; records that
					// are not pinned and not DOWNLOADED are skipped.
					int lim = currentPlaylist.size();
					for (int i = 0; (i < lim) && !isCancelled(); i++)
					{
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem == null)
						{
							continue;
						}
						final String fromUri = audioItem.url;

						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.pinned)
							{
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								{
									continue;
								}
								activity.audioCacheService.setFlag(fromUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (cacheEnabled && activity.isCachedFilePresent(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							result = true;
						}
					}
				}
			}
			else if (currentPlaylist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// doInBackground returns a Boolean, so the cast holds; the list is redrawn only if the
			// task was not cancelled and something changed.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.obviZo.extra.STATE");
				intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);

				// The state extra is a PlaybackState name passed to valueOf.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				// Preparing shows the pause button, stops any blink and zeroes the position.
				case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						showTimeDisplay();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
				// Stopped resets the seek bar and clears the title unless it already shows the
				// no_track placeholder.
				case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						showTimeDisplay();

						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				// Playing runs the full refresh, which also restarts position polling.
				case Playing:
					{
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						showTimeDisplay();
						break;
					}
				// Paused shows play and starts the blinking time label.
				case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
				default:
					{
						break;
					}
				}

				// After any state change the list is redrawn so the playing row is marked.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// A missing position extra is read as 0.
					int msec = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);

					seekBar.setProgress(msec);
					setCurrentTimeText(TimeFormatter.format(msec));
				}
			}
			else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; non-empty text is blanked while the
				// service is stopped and a real title is showing.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.obviZo.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title; a missing message leaves the title
				// unchanged.
				String text = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}
}
