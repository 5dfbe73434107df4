/*
 * Shows a playlist of audio tracks and mirrors the playback service's state in a bar of controls:
 * play and pause, previous and next, a seek bar, times, and shuffle and repeat toggles. onCreate
 * builds the playlist straight from resource arrays, or asks the playlist manager service to load
 * or expand it; that service later reports back through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and the cache service and registers the
 * receivers, and onStop undoes each of these, so the two methods must stay paired. When the audio
 * service connects, it shares one Playlist object with this activity, and clicks and context-menu
 * picks become intents that the service acts on. Shuffle and repeat choices are stored in shared
 * preferences and read back before any in-memory value. Setting a ringtone first goes through the
 * write-settings permission, then the storage permission.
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
 * Activity for one audio playlist. It acts as the click listener for the control buttons, and as
 * the item-click and context-menu source for the playlist rows. Fields cache views that are looked
 * up lazily, and hold state that must survive a permission round trip or recreation.
 */
public class Audio272107 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuCreator {

	private static boolean hasPendingLaunch = true;
	/**
	 * Static, so every instance shares one checker; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	private static final String EVENT_TYPE_AUDIO = "Audio";

	/**
	 * Storage-permission request codes. Each is stored in pendingPermissionRequest while a dialog
	 * or system prompt is open. requestStorageThenSetRingtone and onRequestPermissionsResult map
	 * them to sound types 1, 2 and 4.
	 */
	static private final int MY_PERMISSIONS_REQUEST_RINGTONE_SAVE = 1;
	static private final int MY_PERMISSIONS_REQUEST_NOTIFICATION_SAVE = 2;
	static private final int MY_PERMISSIONS_REQUEST_ALARM_SAVE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request only for this code.
	 */
	static final int REQUEST_PERMISSION_CODE_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialogs and onPrepareDialog fills
	 * them in or starts the metadata load.
	 */
	protected final static int DLG_TRACK_INFO = 2;
	protected final static int DLG_GETTING_TRACK_INFO = 3;

	private int toolbarSwatchColor;
	/**
	 * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
	 * in instance state and compared with the no_track string to decide whether the title may be
	 * overwritten.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the return value of bindService in onStart, so onStop unbinds even if the
	 * connection callback never arrived.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track-info dialog content. fillShoutcastInfo fills it, onPrepareDialog renders it, and
	 * onSaveInstanceState and onCreate carry it across recreation together with the scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while the progress dialog shows. Saved under
	 * "GettingTrackInfo" so a recreated activity restarts the load from onPrepareDialog.
	 */
	AudioItem pendingInfoItem;
	TrackInfoTask infoLoadTask;
	/**
	 * Volatile, so a write from another thread is visible here. isNewHtml treats a URL equal to
	 * this value as not new, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the playlist and the service are available; it is
	 * cleared after the attempt so autoplay happens at most once.
	 */
	private boolean autoPlayPending;
	private boolean retainedInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshMenu runs before the options menu exists; onCreateOptionsMenu replays
	 * the progress display and onSaveInstanceState keeps the flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; it is true only for playlists
	 * that the manager expands.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AdViewHolder cacheLoader;
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means "not yet known"; onCreate replaces it with the app's accent color, which is later
	 * passed to AppUtils.getAppName for share text.
	 */
	int themeColor = -1;
	/**
	 * Both are -1 when no ringtone request is waiting. They carry the request code and the track
	 * position across the rationale dialog, the settings screen and the permission prompt, and
	 * each exit path resets them.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting colors until applyThemeColors replaces them from the toolbar theme or swatch text
	 * color; the secondary color tints the shuffle and repeat indicators.
	 */
	private int primaryIconColor = -536870913;
	private int secondaryIconColor = -536870913;
	/**
	 * serviceBinding is set before bindService so a second onStart does not bind twice, and so
	 * onStop unbinds even while the connection is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean optionsShareEnabled = true;
	/**
	 * Flipped on each blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean titleBlinkVisible = false;
	/**
	 * Created with the no-argument constructor during construction on the main thread, so posted
	 * runnables run on the UI thread where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
	 * priority over autoPlayPending and is consumed once.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Runs when the audio service binds. It caches the service and syncs the controls, then
	 * reconciles the local playlist with the service's copy and honors any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder exposes the service through its service field. From here on, a non-null
			// audioService is what the rest of the class tests before sending commands.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			refreshPlayerControls();
			loggingEnabled();
			// Paused on this playlist: start the blinking current time, as the Paused broadcast
			// does.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkCurrentTime();
			}
			// Share the local playlist with the service, or adopt the service's copy if it is the same list.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Same list: adopt the service's object, so shuffle order, current index and
					// playback state are shared with the service; the adapter is repointed so rows
					// read the same object.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(debugEnabled());
						debugEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service holds no tracks, so it takes the local playlist.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(debugEnabled());
				}
				debugEnabled();
				// An explicit track index from the intent wins over the generic autoplay flag;
				// both are cleared so the track is not started again on a later reconnect.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Runs when the cache service binds. It selects the cache file, merges the per-activity cache
	 * file into it, and starts a background sync of each playlist item's cache state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio272107_cache.dat");

			// A new task each time the service connects; onStop cancels it, so only one runs per
			// start and stop cycle.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio272107.this;
			cacheSyncTask.execute();
			debugEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
			debugEnabled();
		}
	};

	/**
	 * Each tick toggles the current-time view. blinkCurrentTime starts the timer when playback is
	 * paused, and showCurrentTime stops it and forces the view visible again.
	 */
	private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second. It re-posts itself only while isPlaying is true,
	 * so pausing or stopping ends the loop; refreshPlayerControls starts it again. A position of
	 * -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					final int progress = audioService.getCurrentPosition();
					if (progress != -1) {
						progressBar.setProgress(progress);
						setCurrentTimeText(formatTime(progress));
					} else {
						progressBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				loggingEnabled();
			}
		}
	};

	// Fixed feature switches.
	private static boolean refreshEnabled() {
		return true;
	}

	private static boolean loggingEnabled() {
		return false;
	}

	private static boolean nowPlayingEnabled() {
		return true;
	}

	private static boolean debugEnabled() {
		return false;
	}

	/**
	 * Builds the share text for a track. Example: title "Song" with no album, artist "Ann" and
	 * year "1999" gives "Song (Ann, 1999)"; album "LP" with no artist and year "1999" gives "Song
	 * (LP, 1999)". With shouldShareUrl the URL is appended after a space, a missing title falls
	 * back to the URL alone, and any non-empty label is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", " + artist;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (!hasArtist) {
						if (hasYear) {
							details += year;
						}
					} else {
						details += artist;
						if (hasYear) {
							details += ", " + year;
						}
					}
					title = details + ")";
				}
				if (item.shouldShareUrl()) {
					label = (title.length() > 0 ? title + " " : title) + item.url;
				} else {
					label = title;
				}
			} else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					label = item.url;
				}
			}
		}
		return label.length() == 0 ? "" : getString(R.string.listening_to, label);
	}

	/**
	 * Runs the ringtone request once storage permission is granted. If it is already granted, the
	 * track is set at once and the pending values are cleared. Otherwise the system prompt is
	 * shown, first behind a confirm dialog when a rationale is due, and onRequestPermissionsResult
	 * finishes the job using pendingTrackIndex.
	 */
	private void requestStorageThenSetRingtone(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain first, then ask again once the user agrees.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored request code, so the result arrives under the same
							// code that onRequestPermissionsResult switches on.
							ActivityCompat.requestPermissions(
									Audio272107.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
						dialogClickListener, dialogCancelListener);
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}
		// Permission already held: map the request code to the sound type (1 ringtone, 2
		// notification, 4 alarm); any other code does nothing.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_RINGTONE_SAVE:
			setRingtoneFromTrack(trackIndex, 1);
			break;
		case MY_PERMISSIONS_REQUEST_NOTIFICATION_SAVE:
			setRingtoneFromTrack(trackIndex, 2);
			break;
		case MY_PERMISSIONS_REQUEST_ALARM_SAVE:
			setRingtoneFromTrack(trackIndex, 4);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, accepting a file no older than
	 * maxAgeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent("com.obviZo.Audio272107.PlaylistManager.action.LOAD", null, this,
				Audio272107_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272107_playlist.json");
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Turns a metadata result into dialog fields. A null result or the TrackInfo2.empty() instance
	 * (compared by reference) leaves only the item title and description. Otherwise the song title
	 * is added after a blank line and five status lines are built: online state, listeners, peak,
	 * maximum and bitrate. Artist, album and year are always blanked, so onPrepareDialog hides
	 * those sections.
	 */
	private void fillShoutcastInfo(AudioItem item, TrackInfo2 result) {
		String shoutcast;
		if (result != null && result != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a metadata load finishes. The task and pending item are cleared first, so a
	 * later save no longer records a load in progress. Dialog work is posted to the UI-thread
	 * handler.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 result) {
		infoLoadTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Get rid of ProgressDialog.
					removeDialog(DLG_GETTING_TRACK_INFO);
					fillShoutcastInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DLG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the plain shuffle icon with the secondary color; SHUFFLE
	 * keeps the current drawable and only switches to the primary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			int iconColor;
			switch (shuffleMode) {
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = secondaryIconColor;
				break;
			case SHUFFLE:
				iconColor = primaryIconColor;
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			btn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, stores it under PLAYLIST_MODE,
	 * and toasts only for a non-empty message; menu picks pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service shares the same object, the local shuffle already reordered it,
				// so hasSameOrder is true and the list is not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		// Store the selection in SharedPreferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so readSavedShuffleMode sees the new value straight
				// away.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the secondary color. ONE_TRACK uses the repeat-one icon,
	 * and ALL_TRACKS the plain icon, each with the primary color. The closing setColorFilter
	 * decides the final tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int iconColor;
			switch (repeatMode) {
			case OFF:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = secondaryIconColor;
				break;
			case ONE_TRACK:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = primaryIconColor;
				break;
			case ALL_TRACKS:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				iconColor = primaryIconColor;
				break;
			default:
				iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service before the local list, then the indicator, then stores the mode under
	 * REPEAT_MODE, which getEffectiveRepeatMode reads before any in-memory value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		// Store the selection in SharedPreferences
		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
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
	 * Both buttons share one click listener, so callers tell OK from Cancel by the which argument;
	 * a back-press cancel goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only when the service is playing this playlist, otherwise play, so exactly one
	 * of the two found buttons is visible. The buttons are looked up once and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		final boolean showPause = playing && isPlayingThisPlaylist();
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
	 * True only with a bound cache service and a non-empty name whose path, as resolved by the
	 * service, exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null; otherwise true unless the URL equals lastBadHtml. onPrepareDialog uses it to
	 * decide whether to fetch live-stream metadata.
	 */
	private boolean isNewHtml(String cleanHtml) {
		return cleanHtml != null && !cleanHtml.equals(lastBadHtml);
	}

	private static String formatTime(int millis) {
		return TimeFormatter.format(millis);
	}

	/**
	 * Shows a confirm dialog that opens the system write-settings screen for this package. On
	 * return, onActivityResult checks canWriteSettings and goes on to the storage step with the
	 * stored code and track; cancelling clears both.
	 */
	private void requestWriteSettingsThenSetRingtone(int requestCode, int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.obviZo"));
					startActivityForResult(intent, REQUEST_PERMISSION_CODE_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				dialogClickListener, dialogCancelListener);
	}

	/**
	 * Hands a freshly loaded or expanded list to the service. If the service holds a different
	 * playlist, the service is left alone. If the service holds the same playlist as another
	 * object, the service's current track is kept selected in the new list. If the service holds
	 * no list, the new one is handed over directly.
	 */
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Does nothing unless both the service and the new list exist. A service with no list
		// simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getLock();
				// The service holds the local list itself: only the playback state is copied over below.
				if (servicePlaylist != playlist) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new list.
					int newSelectedIndex = servicePlaylist.getCurrentIndex();
					if (newSelectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newSelectedIndex),
							audioService.getCurrentItem())) {
						AudioItem selectedItem = audioService.getCurrentItem();
						if (selectedItem != null) {
							newSelectedIndex = newPlaylist.indexOf(selectedItem);
							if (newSelectedIndex == -1) {
								newSelectedIndex = newPlaylist.indexOf(selectedItem.url);
							}
						} else {
							newSelectedIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(newSelectedIndex)) {
						newPlaylist.setCurrentIndex(newSelectedIndex);
					}
				}
				// Copied in both branches, so the new list reports the service's playing, paused
				// or stopped state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reuses one Toast, so a rapid series of messages replaces the shown text instead of queuing
	 * several toasts.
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
	 * A text color of -1 means the primary color is derived from the toolbar theme; if there is no
	 * theme, the previous primary color stays. The secondary color is derived from the primary one
	 * through the theme. The primary tints play, pause, previous, next, the title and both times;
	 * the secondary tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
				primaryIconColor = textColor;
			}
		} else {
			primaryIconColor = textColor;
		}
		secondaryIconColor = primaryIconColor;
		int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryIconColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryIconColor);
		}
	}

	/**
	 * Type 1 is ringtone, 2 notification and 4 alarm, as in getSoundTypeName. The checks run in
	 * order: external storage, playlist, valid index, not a live stream, then, for ringtones only,
	 * a cellular phone. Each failure shows a long toast; success hands the item, folder and type
	 * to SetRingtoneService.
	 */
	private void setRingtoneFromTrack(int trackIndex, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		} else if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				if (item.streamType.isLive()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
				} else if (!hasCellularPhone() && type == 1) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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

	/**
	 * Marks the track current locally, then plays it only if the adapter has a row there and the
	 * service is known. The service receives the local list and a play intent carrying the index.
	 * When not yet bound, the same intent is bound and onServiceConnected refreshes the controls.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached view makes the next setTrackTitleText look the title view up
			// again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlayerControls();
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

	private static String buildEventName() {
		return EVENT_TYPE_AUDIO.toLowerCase() + "_event";
	}

	/**
	 * Only 1, 2 and 4 are accepted; any other type throws IllegalArgumentException. All callers
	 * pass one of the three.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}
		return getString(resId);
	}

	/**
	 * statusText is recorded before the view lookup, so the text is still saved and restored when
	 * the controls bar is absent.
	 */
	void setTrackTitleText(final String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Publishes an empty playlist carrying the effective modes through the manager's static slot,
	 * then asks the manager to expand the resource arrays and save the result. A PLAYLIST_EXPANDED
	 * broadcast delivers it. The second id assignment replaces the first, so the list carries the
	 * class name as its id.
	 */
	private void expandPlaylist() {
		Intent expand = new Intent("com.obviZo.Audio272107.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio272107_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio272107/playlist_14";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.id = getClass().getName();
		Audio272107_PlaylistManager.setCurrentPlaylist(builder.build());

		expand.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio272107_track_files);
		expand.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio272107_track_titles);
		expand.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio272107_track_descriptions);
		expand.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio272107_track_types);
		expand.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272107_playlist.json");
		expand.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expand);

		// The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// hideRefreshMenu.
		showRefreshMenu();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. Autoplay starts only if the service is stopped, or paused on a
	 * different list, so a paused track of this list is never restarted. Example: with
	 * autoPlayTrackIndex 2 and the service paused on this list, nothing plays, but the index is
	 * still cleared.
	 */
	void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio272107));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// No autoplay requested; return early with autoPlayPending already false.
				if (!autoPlayPending) {
					return;
				}
				boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisList)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A fixed, shared preferences file used for shuffle and repeat modes; list position goes to
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins. readSavedRepeatMode defaults to OFF, so the playlist and service
	 * fallbacks apply only when no preferences object is returned. Example: with nothing saved,
	 * the result is OFF even if the playlist says ALL_TRACKS.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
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
	 * Same order as the repeat mode: the saved value, defaulting to SEQUENTIAL, then the playlist,
	 * then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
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

	private Playlist.RepeatMode readSavedRepeatMode() {
		SharedPreferences settings = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (settings != null) {
			// valueOf throws IllegalArgumentException if the stored name matches no constant.
			String repeatModeName = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		SharedPreferences settings = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (settings != null) {
			String shuffleModeName = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the index saved by saveListState, or 0 if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			int lastViewed = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(lastViewed);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, and the playlist's
	 * playback state and current index, in the activity-private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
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

	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True only when both the service and the local list exist and isSamePlaylist matches them;
	 * most control paths use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M the write-settings permission does not exist, so the answer is always true.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasCellularPhone() {
		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
		// phone.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void blinkCurrentTime() {
		if (titleBlinkTask != null) {
			titleBlinkTask.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, the request is deferred through progressWhenReady until
	 * onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		boolean defer;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			defer = false;
		} else {
			// Show it once the menu has been created.
			defer = true;
		}
		progressWhenReady = defer;
	}

	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on every call. When the service plays this list, the bar is enabled;
	 * if the track is prepared, its max, title, position, total time and the once-a-second updater
	 * are set. Otherwise the controls drop to the no-track state, time 0:00, with the blink
	 * stopped.
	 */
	private void refreshPlayerControls() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if (progressBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.isPrepared()) {
					progressBar.setMax(audioService.getDuration());
					// The service's now-playing text is used only when no title is shown yet, or
					// when the title is the no_track placeholder, so an error or cleared title set
					// by a broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					final int progress = audioService.getCurrentPosition();
					final String curTime;
					if (progress != -1) {
						progressBar.setProgress(progress);
						curTime = TimeFormatter.format(progress);
					} else {
						progressBar.setProgress(0);
						curTime = "0:00";
					}
					setCurrentTimeText(curTime);
					int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					progressBar.setProgress(0);
				}
				// Reinstalled on each refresh. Only user drags seek, and only while the service
				// plays this list; the time label follows the drag either way.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(formatTime(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			progressBar.setEnabled(false);
			progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitleText(getString(R.string.no_track));
			showCurrentTime();
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Publishes the current list through the manager's static slot before starting the save,
	 * because the save intent carries only the file name.
	 */
	private void savePlaylistFile() {
		Intent savePlaylist = new Intent("com.obviZo.Audio272107.PlaylistManager.action.SAVE",
				null, this, Audio272107_PlaylistManager.class);
		savePlaylist.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio272107_playlist.json");
		Audio272107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getEffectiveShuffleMode());
		updateRepeatIcon(getEffectiveRepeatMode());
	}

	private void showCurrentTime() {
		if (titleBlinkTask != null && currentTimeView != null) {
			titleBlinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that no longer has a position, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id encodes the action and the item id encodes the row position;
	 * onContextItemSelected decodes both. Group 6 is track info, and 1 to 4 are ringtone,
	 * notification, alarm and share. The ringtone entry appears only on a device with a phone.
	 */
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
			if (ringtoneEnabled && hasCellularPhone()) {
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio272107_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE_AUDIO;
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

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The write-settings screen returned. If the permission is now held and a request is
		// pending, continue with the storage permission; otherwise drop the pending request.
		if (requestCode == REQUEST_PERMISSION_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
					requestStorageThenSetRingtone(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the local list to the service and sends the current index, or 0 without a
			// playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go through the service only when it plays this list; otherwise
				// they just move the local selection and redraw the rows.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE, based on the effective mode rather than
				// the playlist field.
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
	 * The item id is the row position set in onCreateItemContextMenu; -1 is passed to the
	 * superclass. Group 6 only records the item and shows the progress dialog, and onPrepareDialog
	 * starts the actual metadata load.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					pendingInfoItem = selected;
					showDialog(DLG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
		// Groups 1 to 3 need write-settings access first; once it is held, they go straight to the
		// storage-permission step.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(MY_PERMISSIONS_REQUEST_RINGTONE_SAVE, itemId);
				} else {
					requestWriteSettingsThenSetRingtone(MY_PERMISSIONS_REQUEST_RINGTONE_SAVE, itemId);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(MY_PERMISSIONS_REQUEST_NOTIFICATION_SAVE, itemId);
				} else {
					requestWriteSettingsThenSetRingtone(MY_PERMISSIONS_REQUEST_NOTIFICATION_SAVE, itemId);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStorageThenSetRingtone(MY_PERMISSIONS_REQUEST_ALARM_SAVE, itemId);
				} else {
					requestWriteSettingsThenSetRingtone(MY_PERMISSIONS_REQUEST_ALARM_SAVE, itemId);
				}
			}
			break;
		case 4:
			// Shares the track label, or "listening to" plus the app name when the label is empty;
			// nothing is sent when the item or playlist is missing.
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String label = buildTrackLabel(selected);
						String text = label.length() == 0
								? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : label;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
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
			// Download the track, then start playing it.
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.streamType.isLive()) {
					// Two different request codes keep the play and playlist-load PendingIntents
					// from replacing each other. The play intent carries the index, playlist id,
					// manager prefix, title and a way to reload the playlist file, so playback can
					// start after the download even if this activity is gone.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.obviZo.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
					if (currentPlaylist != null) {
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
							Audio272107_PlaylistManager.getPackagePrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.obviZo.extra.TITLE", title);
					}
					Intent loadIntent = Audio272107_PlaylistManager.createLoadIntent(this, "Audio272107_playlist.json");
					playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (playPendingIntent != null) {
						// A bound cache service is called directly; otherwise the download is sent
						// as a DOWNLOAD intent with the autoplay intent attached.
						if (audioCacheService != null) {
							audioCacheService.download(selected.url, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						buildEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case 12:
			// Download without playing; only remote items that are not live streams qualify.
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.streamType.isLive()) {
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
						downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.downloadIfAbsent(selected.url);
					}
				}
			}
			break;
		case 13:
			// Cancelling needs the bound cache service; without it the pick does nothing.
			if (playlist != null && audioCacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					audioCacheService.cancelDownload(selected.url);
				}
			}
			break;
		// Both groups play the track at the chosen position.
		case 14:
		case 15:
			playTrackAt(itemId);
			buildEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop apply only when the service plays this list and the chosen row is its
			// current track.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.trackIndex = 0;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Rewind the track to its start.
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// The current track is also sought back to 0 in the service; any other track only
				// has its stored progress reset, which needs the cache service. The rows are
				// redrawn only when something changed.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					// Without a bound cache service the delete is sent as an intent; otherwise it
					// is called directly.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.obviZo.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCached(selected.url);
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

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio272107_activity_title);

		// Fills the controls stub with the music_controls layout; if inflation returns nothing,
		// the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The RecyclerView and its layout manager are set up before any call to
		// refreshPlaylistAdapter or restoreListScroll.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}

		boolean restoringTrackInfo;
		// Restores dialog state, title text, refresh flags and expandability from the keys written
		// in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A load interrupted by recreation counts as restoring track info, so the playlist
			// load below uses a maximum age of 0.
			if (pendingInfoItem != null) {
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
				setTrackTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// With the manager idle, an expandable list is loaded from the saved file, accepting a
		// file up to 86,400,000 ms (24 hours) old. Restoring track info forces 0 instead. A fixed
		// list is built at once from the four resource arrays.
		if (!Audio272107_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio272107_track_types, R.array.Audio272107_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio272107/playlist_14";
				builder = builder.addTracks(this, R.array.Audio272107_track_files, R.array.Audio272107_track_titles,
						R.array.Audio272107_track_descriptions, R.array.Audio272107_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The playlist manager will broadcast the playlist when it is ready.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio272107_track_types, R.array.Audio272107_track_files);
				// The refresh action appears only for playlists the manager can expand.
				needRefreshAction = playlistExpandable;
			}
			if (Audio272107_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colors from the toolbar theme until
		// onToolbarSwatchReady supplies the swatch text color.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. Both OK and cancel clear showingTrackInfo.
	 * Cancelling the progress dialog cancels the running task and removes the dialog, but only
	 * when a task exists.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case DLG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int whichButton) {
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
		case DLG_GETTING_TRACK_INFO:
			ProgressDialog progress1 = new ProgressDialog(this);
			result = progress1;
			progress1.setMessage(getString(R.string.getting_track_info));
			progress1.setIndeterminate(true);
			progress1.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						pendingInfoItem = null;
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	/**
	 * Share is pinned to the action bar unless disabled. The refresh item is kept only when
	 * needRefreshAction is true, and a refresh progress deferred by showRefreshMenu is replayed
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (optionsShareEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running metadata task is cancelled and the blink timer stopped, so neither touches
		// the activity after it is destroyed.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (titleBlinkTask != null) titleBlinkTask.stop();
		super.onDestroy();
	}

	/**
	 * Repeat choices count as handled only with a playlist. Shuffle choices apply the mode but
	 * return false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListState();
			expandPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String text = "";
			// Share text prefers the service's now-playing text plus the item URL when
			// shouldShareUrl allows it. Otherwise it uses the local current item's label, and
			// finally "listening to" plus the app name.
			if (audioService != null && audioService.isPrepared()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.shouldShareUrl()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + current.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = buildTrackLabel(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and playback state are stored on every pause, so restoreListScroll
		// returns to the same row.
		saveListState();
		retainedInstance = false;
	}

	/**
	 * For the info dialog, each of the artist, album, year, status and description sections is
	 * shown only when its text is non-empty. The scroll offset is applied in a posted runnable,
	 * after layout. For the progress dialog, a load matching the item type is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DLG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (artistView != null) artistView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (albumView != null) albumView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (yearView != null) yearView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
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
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		} else if (id == DLG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingInfoItem;
			if (item != null) {
				// For a live stream, metadata is fetched only when isNewHtml accepts the URL;
				// otherwise the dialog opens at once with empty stream info.
				if (item.streamType.isLive()) {
					if (isNewHtml(item.url)) {
						pendingInfoItem = item;
						MetadataTask2 task = new MetadataTask2(new Audio272107$16(this, item));
						infoLoadTask = task;
						task.execute(new String[]{item.url});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingInfoItem = item;
				Audio272107$17 listener = new Audio272107$17(this, item);
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(listener);
					infoLoadTask = task;
					try {
						String filename = item.url;
						String folder = playlist != null ? playlist.folder : null;
						// Asset path: the folder joined to the file name, e.g. folder "audio" and
						// "a.mp3" give "audio/a.mp3"; with no folder the name is used as is.
						String toLoad = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(toLoad)});
					} catch (IOException e) {
						// Failing to open the asset shows the info dialog with the item's title and
						// description.
						e.printStackTrace();
						infoLoadTask = null;
						pendingInfoItem = null;
						if (handler != null) {
							handler.post(new Audio272107$18(this, item));
						}
					}
					return;
				}
				MetadataTask task = new MetadataTask(listener);
				infoLoadTask = task;
				task.execute(new String[]{item.url});
				return;
			}
			// No pending item, for example after recreation without a saved item: the progress
			// dialog is removed instead of waiting forever.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DLG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu is shown; a repeat mode other than the two handled cases checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int menuRes = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(menuRes);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int menuRes = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					menuRes = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuRes = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				menuItem = subMenu.findItem(menuRes);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denied or empty result does nothing for the known codes; the pending request is
		// cleared in every case.
		switch (requestCode) {
		case MY_PERMISSIONS_REQUEST_RINGTONE_SAVE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, 1);
			}
			break;
		case MY_PERMISSIONS_REQUEST_NOTIFICATION_SAVE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, 2);
			}
			break;
		case MY_PERMISSIONS_REQUEST_ALARM_SAVE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtoneFromTrack(pendingTrackIndex, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are reloaded. EXPANDED status means the list is expanded again
		// from resources; SAVED means it is reloaded with a maximum age of 24 hours.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio272107_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Mirrors the keys read in onCreate. The dialog scroll offset is captured only while the
		// info dialog shows and its view exists.
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds the audio service with a START intent unless it is already bound or binding, and
		// the cache service unless it is bound. Each receiver is registered once; onStop
		// unregisters it and nulls the field so the next start registers it again.
		// refreshPlayerControls shows the no-track state until the service connects.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.obviZo.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
			filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.obviZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obviZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obviZo.Audio272107.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		refreshPlayerControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable list unless the manager is already saving or expanding. Then the
		// sync task is cancelled, both services are unbound, the receivers are removed and the
		// cached views dropped, so onStart finds them again.
		if (playlistExpandable && !Audio272107_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		progressBar = null;
		hideRefreshMenu();
	}

	/**
	 * The swatch text color becomes the primary icon color, whether or not a swatch background
	 * color was supplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// The controls bar uses the swatch color as its background.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(textColor);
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
			final String action = intent.getAction();
			if (!"com.obviZo.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.obviZo.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's results. A loaded or expanded list replaces the local one,
	 * gets the effective modes, is merged with the service's list and redrawn. LOADED also saves
	 * the list, NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			boolean updateService = true;
			if ("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so the service is left alone when it is missing or
				// holds a different non-null list. Example: the service plays another activity's
				// list, so updateService is false and that list keeps playing.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist loadedPlaylist = Audio272107_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					savePlaylistFile();
					// When updateService is true, audioService is known to be non-null from the
					// check above.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshEnabled();
					refreshPlayerControls();
					loggingEnabled();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkCurrentTime();
					}
					debugEnabled();
				}
				return;
			}
			if ("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist expandedPlaylist = Audio272107_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					debugEnabled();
				}
				hideRefreshMenu();
				return;
			}
			// This reduces to "the action is ERROR"; a SAVED broadcast needs no handling.
			if (!"com.obviZo.Audio272107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.obviZo.Audio272107.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus error = PlaylistStatus.valueOf(status);
					switch (error) {
					case ERROR_EXPANDING:
						hideRefreshMenu();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			debugEnabled();
		}
	}

	/**
	 * Applies the service's broadcasts to the controls, but only while the service plays this
	 * playlist. State changes switch the play and pause buttons, the blink and the progress.
	 * Position, now-playing text and error broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Ignore broadcasts about other playlists.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.obviZo.broadcast.STATE_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.obviZo.extra.STATE");
				intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				// Preparing resets progress and shows pause early. Stopped resets everything and
				// blanks the title unless it is the placeholder. Playing refreshes the controls,
				// and Paused starts the blink. The rows are redrawn after any state change.
				switch (AudioService.PlaybackState.valueOf(status)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					showCurrentTime();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					showCurrentTime();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitleText("");
					}
					break;
				case Playing:
					refreshEnabled();
					refreshPlayerControls();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					blinkCurrentTime();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates apply only while the seek bar is cached; onStop clears it, so
				// they are dropped until the next refresh.
				if (progressBar != null) {
					int pos = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
					progressBar.setProgress(pos);
					setCurrentTimeText(formatTime(pos));
					return;
				}
				loggingEnabled();
				return;
			}
			if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingEnabled();
				String text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. New text received while stopped is
				// blanked when a real title is shown, matching the Stopped handling above.
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = getString(R.string.no_track);
				}
				setTrackTitleText(text);
				return;
			}
			if (!"com.obviZo.broadcast.TRACK_CHANGED".equals(action)
					&& "com.obviZo.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record of each playlist item off the UI thread. With a
	 * service it also updates queued downloads and play states; without one it only syncs download
	 * flags. It returns whether any record changed, and onPostExecute redraws the rows on the UI
	 * thread. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio272107 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean updateListView = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cachingPermitted = NetworkState.isCacheAllowed();
				boolean downloadingPermitted = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean localMatch = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the lists differ, the current item is an empty placeholder. Both uses
					// below also test localMatch, so the comparison only matters for a matching
					// list.
					AudioItem currentItem = localMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					// The loop checks isCancelled on each pass, so onStop cancelling the task ends
					// the sync early.
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem item = currentPlaylist.getItem(x);
						if (item != null) {
							String filename = item.url;
							boolean isCurrentItem = item.isSame(currentItem);
							if (activity.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.pinned) {
									// A pinned item loses its flag when caching is not permitted
									// or its file no longer exists.
									if (!(cachingPermitted && activity.isCachedFilePresent(cacheItem.fileName))) {
										// The cached file is gone, so clear the flag.
										activity.audioCacheService.setFlag(filename, false);
										updateListView = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingPermitted && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
									updateListView = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued remote items that are not live are downloaded when
								// downloading is permitted. An item marked PLAYING or STREAMING
								// that is not the service's current track is set to STOPPED.
								if (downloadingPermitted && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.streamType.isLive()) {
										activity.audioCacheService.downloadIfAbsent(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!localMatch || !isCurrentItem)) {
									activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
									updateListView = true;
								}
							}
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (localMatch && isCurrentItem) {
								CacheItem.CacheState updateState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										updateState = CacheItem.CacheState.STREAMING;
									} else {
										updateState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									updateState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(filename, updateState);
								updateListView = true;
							}
						}
					}
				} else {
					// Just sync the download state of each item.
					int count = currentPlaylist.size();
					for (int x = 0; x < count && !isCancelled(); x++) {
						AudioItem item = currentPlaylist.getItem(x);
						if (item != null) {
							String filename = item.url;
							if (activity.audioCacheService.isDownloaded(filename)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(filename);
								if (cacheItem.pinned) {
									// Without a service only the download flags are synced, using
									// the same rules as above; a changed item marks the list for
									// redrawing.
									if (cachingPermitted && activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(filename, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingPermitted && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(filename, true);
									} else {
										activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
									}
								}
								updateListView = true;
							}
						}
					}
				}
			}
			return updateListView;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateListView = (Boolean) result;
			// A cancelled task or an unchanged result leaves the rows alone; a missing
			// RecyclerView is also tolerated.
			if (!isCancelled() && updateListView && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
