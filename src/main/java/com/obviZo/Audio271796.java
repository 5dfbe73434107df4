/*
 * Lists the tracks of one playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cache state. The playlist is
 * built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio271796_PlaylistManager, which returns it through a static current playlist plus a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers the local
 * receivers and onStop undoes this, so service fields can be null between those points.
 * Context-menu actions are routed by group id. Shuffle and repeat modes live in shared preferences
 * and are mirrored into the local and service playlists.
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
import android.content.res.AssetManager;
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
 * The three interfaces route UI events into this class: control buttons reach onClick, a tap on a
 * list row reaches onItemClick, and a long press on a row reaches onCreateItemContextMenu, with
 * the chosen entry later arriving in onContextItemSelected.
 */
public class Audio271796 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	private static boolean enabledByDefault = true;
	/**
	 * One static helper is shared by every instance of this activity; isParentReachable hands it
	 * this activity together with the fixed key "material".
	 */
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	//region Parent activity helpers

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.obviZo.R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	//endregion

	//region Analytics helpers

	private static String getAnalyticsEventName()
	{
		// "Audio".toLowerCase() gives "audio", so the event name is always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(com.obviZo.R.string.Audio271796_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	//endregion

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Plays the track that was tapped in the list.
	@Override
	public void onItemClick(int trackIndex)
	{
		// A negative index is dropped before playTrack, so playTrack never sets a negative current
		// index from a row tap; the upper bound is not checked here and is left to the adapter
		// lookup inside playTrack.
		if (trackIndex < 0)
		{
			return;
		}

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Handler for ContextMenuListener; creates the context menu.
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemId)
	{
		// Each entry below uses the track index as its menu item id and the action as its group
		// id, so onContextItemSelected reads the track back through getItemId and picks the action
		// through getGroupId; with no playlist or an invalid index the menu gets no entries.
		if (playlist == null || !playlist.isValidIndex(itemId))
		{
			return;
		}
		AudioItem item = playlist.getItem(itemId);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// Track info gets its own group, which onContextItemSelected checks before its main
			// switch.
			menu.add(GROUP_ID_TRACK_INFO, itemId, 0, R.string.audio_context_menu_track_info);
			// PlaylistAdapter.addTrackItems adds further entries for this track, receiving the
			// same index for use as their item id.
			PlaylistAdapter.addTrackItems(menu, item, itemId);
		}
		else
		{
			// With no item the header falls back to a generic title and the track-info entry is
			// skipped, yet the sound and share entries below are still added for this index.
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// A ringtone needs a phone, so the entry is offered only when hasPhoneService reports one;
		// notification, alarm and share entries depend on their flags alone.
		if (ringtoneMenuEnabled && hasPhoneService())
		{
			menu.add(GROUP_ID_RINGTONE, itemId, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled)
		{
			menu.add(GROUP_ID_NOTIFICATION, itemId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(GROUP_ID_ALARM, itemId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled)
		{
			menu.add(GROUP_ID_SHARE, itemId, 0, R.string.audio_context_menu_share);
		}
	}

	//region Context menu helpers

	private static final int GROUP_ID_RINGTONE = 1;
	/**
	 * Group ids select the action in onContextItemSelected while the item id carries the track
	 * index; every value in this set must stay distinct, or two actions would fall into the same
	 * case.
	 */
	private static final int GROUP_ID_NOTIFICATION = 2;
	private static final int GROUP_ID_ALARM = 3;
	private static final int GROUP_ID_SHARE = 4;
	private static final int GROUP_ID_TRACK_INFO = 6;

	private static final int GROUP_ID_PLAY = 14;
	private static final int GROUP_ID_AUTOPLAY = 15;
	private static final int GROUP_ID_PAUSE = 16;
	private static final int GROUP_ID_STOP = 17;
	private static final int GROUP_ID_RESTART = 18;

	private static final int GROUP_ID_CACHE = 11;        // Cache and play audio files
	private static final int GROUP_ID_AUTOCACHE = 12;    // Enqueue audio files for download
	private static final int GROUP_ID_NEVERCACHE = 13;
	private static final int GROUP_ID_UNCACHE = 19;        // Remove cached audio file.

	/**
	 * These flags gate both the adding of an entry in onCreateItemContextMenu and its handling in
	 * onContextItemSelected, so clearing one hides the entry and also ignores any selection of it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When set, onCreateOptionsMenu pins the share item to the toolbar with an icon; when cleared,
	 * it removes that item from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Remember which sound action and which track wait on a permission step across the settings
	 * screen or the permission dialog; -1 in either means nothing is pending, and every denial,
	 * cancel or finished request puts both back to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	private boolean hasPhoneService()
	{
		// A missing TelephonyManager counts as having a phone, so false comes only from a device
		// whose phone type is PHONE_TYPE_NONE.
		TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// Only MEDIA_MOUNTED counts; a read-only mount or any other state gives false, which
		// setSoundFromTrack turns into an error toast.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException, so callers must pass one of those
	 * three.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resId;
		switch (soundType)
		{
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);

		}
		return getString(resId);
	}

	/**
	 * Before the options menu is inflated refreshMenuItem is null, so the start is only recorded
	 * in progressStartPending; onCreateOptionsMenu replays it, and the flag is saved in the
	 * instance state so a rotation keeps it.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
	 * not start an animation for a finished refresh.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator and stores the
	 * mode so getRepeatMode returns it next time; the toast appears only for a non-empty message,
	 * which the toolbar button passes and the menu passes as null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null)
			{
				// The enum constant name is stored and later read back with valueOf, so renaming a
				// RepeatMode constant would make loadRepeatPref throw on values saved earlier.
				prefEdit.putString(REPEAT_MODE_KEY, repeatMode.name());
				prefEdit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	// Set the repeat indicator
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		// ALL_TRACKS and ONE_TRACK are tinted with primaryColor and differ only in icon, while OFF
		// and any other mode use the plain repeat icon tinted with secondaryColor; with no
		// indicator view nothing happens.
		ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
		int newColor;

		if (img != null)
		{
			switch (repeatMode)
			{
				case ALL_TRACKS:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = ThemeUtils.getColor(this, R.attr.colorPrimary);
					img.setColorFilter(newColor);
					img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local playlist is shuffled right away when SHUFFLE is chosen; choosing SEQUENTIAL only
	 * sets the mode and leaves the current order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		// The service may hold a different object from playlist, so its mode is set separately and
		// it is reshuffled only when its order differs from the local one, as the comment below
		// states.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Only shuffle the service playlist when it does not hold the same tracks as ours.
				boolean doShuffle;
				if (playlist != null)
				{
					doShuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				else
				{
					doShuffle = true;
				}
				if (doShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor prefEdit = pref.edit();
			if (prefEdit != null)
			{
				prefEdit.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				prefEdit.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showToast(statusMessage);
		}
	}

	// Update the shuffle indicator
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		// SHUFFLE keeps the current drawable and only re-tints it with primaryColor; SEQUENTIAL
		// resets the icon and uses secondaryColor; any other mode tints on its own and returns
		// before the shared tint line.
		ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
		int newColor;

		if (img != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = secondaryColor;
					break;
				case SHUFFLE:
					newColor = primaryColor;
					break;
				default:
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			img.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	// Shows the track info dialog.
	void showTrackInfo(final AudioItem item, final TrackInfo2 result)
	{
		// Clearing the pending item and loader first keeps onSaveInstanceState from saving a
		// finished request and keeps the progress dialog's cancel handler from cancelling a
		// finished task; the dialog work is posted to handler, which is created with the activity
		// on its thread, so a task callback can call this.
		pendingTrackItem = null;
		trackInfoLoader = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null result or the shared empty instance, compared by identity, means no
					// metadata: only the item title is shown and the empty shoutcast text hides
					// that section.
					if (result == null || result == TrackInfo2.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSep = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
						{
							// With item title "Radio" and song title "Tune" the text is "Radio",
							// two line separators, then "Tune"; an empty song title leaves the
							// item title alone.
							trackInfoTitle = item.title + lineSep + lineSep + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The first line reads online when streamStatus is non-zero and offline
						// when it is zero, followed by one line each for current and unique
						// listeners, peak, maximum and bitrate, all filled from format strings.
						trackInfoShoutcast =
								(result.streamStatus != 0 ? getString(com.obviZo.R.string.metadata_status_online)
										: getString(com.obviZo.R.string.metadata_status_offline))
										+ lineSep
										+ getString(com.obviZo.R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
										+ lineSep
										+ getString(com.obviZo.R.string.metadata_peak_listeners, result.peakListeners)
										+ lineSep
										+ getString(com.obviZo.R.string.metadata_max_listeners, result.maxListeners)
										+ lineSep
										+ getString(com.obviZo.R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are reset to empty here, so onPrepareDialog hides
					// those three sections for every result from this method.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// The scroll offset restarts at the top for new info; onSaveInstanceState
					// reads the real offset from the view if the dialog is still up at save time.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog reuses the cached dialog once created, and onPrepareDialog copies
					// the trackInfo fields set above into its views before each showing.
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * True for any non-null url that differs from lastBadHtml; with lastBadHtml null every
	 * non-null url counts as new, and a null url never does.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name, then checks whether the file exists at the
	 * path the service builds for that name; CacheSyncTask calls it from its background thread.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAge in
	 * milliseconds; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		Intent intent = new Intent("com.obviZo.Audio271796.PlaylistManager.action.LOAD", null,
				this, Audio271796_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271796_playlist.json");
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.obviZo.Audio271796.PlaylistManager.action.SAVE", null,
				this, Audio271796_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271796_playlist.json");
		// The save intent carries only the file name, so the playlist has to be published through
		// the static setter before the service is started.
		Audio271796_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the new playlist to the audio service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing is handed over; the service keeps what it
		// had.
		if (audioService == null || newPlaylist == null)
		{
			return;
		}
		// When the service has no playlist the block is skipped and the new playlist is handed
		// over as it is, keeping its own current index and playback state.
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.getLock();
			// The service's own list needs no index recovery; only the player state is copied
			// below.
			if (servicePlaylist != playlist)
			{
				// A different playlist in the service ends the method early, so the service keeps
				// playing its own list and setPlaylist below is not reached.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}
				// If the service's index still points at its current item, that same index is
				// reused in newPlaylist; otherwise the item is searched for, first as an item and
				// then by its url. Example: the service plays X, its index is -1, and newPlaylist
				// holds X at 5, so newPlaylist's current index becomes 5.
				int where = servicePlaylist.getCurrentIndex();
				if (where == -1 || !AudioItem.areSame(servicePlaylist.getItem(where), audioService.getCurrentItem()))
				{
					// Look for the service's current item in the new playlist.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						where = newPlaylist.indexOf(currentItem);
						if (where == -1)
						{
							where = newPlaylist.indexOf(currentItem.url);
						}
					}
					else
					{
						where = -1;
					}
				}
				// A search that found nothing leaves -1, which isValidIndex rejects, so
				// newPlaylist keeps whatever current index it already had.
				if (newPlaylist.isValidIndex(where))
				{
					newPlaylist.setCurrentIndex(where);
				}
			}
			// Copying the service's state lets newPlaylist report playing or paused, which
			// saveScrollState later stores.
			newPlaylist.playbackState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.trackIndex = 0;
	}

	/**
	 * A named preferences file shared by every activity that uses this name, unlike getPreferences
	 * in saveScrollState, which is private to this activity class.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.obviZo.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadShufflePref supplies SEQUENTIAL when nothing is stored and returns null only when
	 * getPrefs returns null, so the playlist and service fallbacks below are reached only in that
	 * case.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.ShuffleMode loadShufflePref()
	{
		SharedPreferences pref = getPrefs();
		// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
		// constant name.
		return pref != null ? Playlist.ShuffleMode.valueOf(pref.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	/**
	 * Same lookup as getShuffleMode: the stored value, defaulting to OFF, is used unless
	 * preferences are unavailable, and only then the playlist, the service or OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatPref();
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

	private Playlist.RepeatMode loadRepeatPref()
	{
		SharedPreferences pref = getPrefs();
		return pref != null ? Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
	}

	// Sets up the list adapter for the current playlist and starts any pending auto play.
	private void updateRecyclerAdapter()
	{
		// Runs from onCreate for a resource-built playlist and from PlaylistManagerReceiver after
		// a load or expand; without the list view it does nothing at all, not even the auto play.
		if (recycler == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as both row click listener and
		// context menu creator; later calls swap the playlist into the existing adapter so the
		// listeners stay.
		if (recycler.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio271796);
			recycler.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The saved first visible row is restored after every adapter change, which lets a refresh
		// return to the row saved by saveScrollState.
		restoreScrollPosition();

		// Returning here keeps autoPlayTrack and autoPlayFirstTrack intact, so onServiceConnected
		// can still act on them once the service is bound.
		if (playlist == null || audioService == null)
		{
			return;
		}

		// A requested track wins over autoPlayFirstTrack. It starts only when the service is
		// stopped, or paused on another playlist, and the request is cleared after this single
		// check whether or not it played.
		if (autoPlayTrack >= 0)
		{
			boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSame))
			{
				// If stopped, or paused with a different playlist, start playing the
				// requested track. If paused with the same playlist, leave it as it is.
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayFirstTrack)
		{
			boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !playlistSame))
			{
				// If stopped, or paused with a different playlist, start playing from the
				// beginning. If paused with the same playlist, leave it as it is.
				playTrack(0);
			}
		}
		// The first-track request is dropped here in every case that reaches this point, even when
		// the service state kept it from playing.
		autoPlayFirstTrack = false;
	}

	/**
	 * Stores the first fully visible row, using row 0 when none is fully visible, along with the
	 * playlist's playback state name and current index, in this activity's private preferences.
	 */
	private void saveScrollState()
	{
		if (layoutManager == null)
		{
			return;
		}

		int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (pos == RecyclerView.NO_POSITION)
		{
			pos = 0;
		}

		// Save play list state
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", pos);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Uses row 0 when nothing was saved; with no layout manager yet the stored value is read but
	 * not applied.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(pos);
			}
		}
	}

	/**
	 * False whenever the service or playlist is missing; the seek bar, prev and next, play and
	 * pause buttons and AudioServiceReceiver all use this test to ignore a service busy with
	 * another list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * refreshMenuItem is kept only when needRefreshAction is set, which onCreate does for
	 * expandable playlists; a refresh started before this point was recorded in
	 * progressStartPending and is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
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

	/**
	 * Items handled here return true at once; anything left with handled false also goes to
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
			{
				String nowPlaying = "";
				// With a prepared service the text is "listening to" plus its now-playing text,
				// unless that text is the no_track string, and a remote item adds its url after a
				// space; otherwise the local playlist's current item is formatted by
				// getNowPlayingText.
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(com.obviZo.R.string.no_track)))
					{
						nowPlaying = getString(com.obviZo.R.string.listening_to, title);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += item2.url;
					}
				}
				else if (playlist != null)
				{
					int pos = playlist.getCurrentIndex();
					if (pos != -1)
					{
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				// With nothing else to say, the shared text names the app instead, using
				// themeColor as the second argument to getAppName.
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(com.obviZo.R.string.listening_to,
							AppUtils.getAppName(this, themeColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
			}
			handled = true;
			break;
			case R.id.refresh:
				// The playlist manager rebuilds the playlist asynchronously and
				// broadcasts PLAYLIST_EXPANDED when the updated list is available.
			{
				// The scroll position is saved before the expand so updateRecyclerAdapter can
				// return to it when PLAYLIST_EXPANDED brings the new list.
				saveScrollState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			handled = true;
			break;
			// Repeat items count as handled only with a playlist loaded; with none the selection
			// falls through to super.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// The stop action of the bound service is sent as a start command aimed at the
			// service's own class, so the service handles it as an intent like the other controls.
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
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
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		// An item id of -1 carries no track index, so the selection belongs to menu items added
		// elsewhere and is passed to super.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// pendingTrackItem must be set before showDialog, because onPrepareDialog for the progress
		// dialog reads it to pick and start the loader; an unknown index shows nothing but still
		// consumes the selection.
		if (groupId == GROUP_ID_TRACK_INFO)
		{
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
				{
					pendingTrackItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// The three sound actions share one path: without permission to write system settings
			// the user is first sent to that settings screen, and only then is storage permission
			// checked before setSoundFromTrack runs; the storage request code also records which
			// sound type was asked for.
			case GROUP_ID_RINGTONE:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE, itemId);
					}
				}
				break;
			case GROUP_ID_NOTIFICATION:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION, itemId);
					}
				}
				break;
			case GROUP_ID_ALARM:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						checkStoragePermissionAndSet(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_ALARM, itemId);
					}
				}
				break;
			// Shares the selected track through a text/plain send intent, falling back to the app
			// name when getNowPlayingText returns nothing; a missing item or playlist gives a
			// toast and no intent.
			case GROUP_ID_SHARE:
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(itemId);
						if (selected != null)
						{
							String nowPlaying = getNowPlayingText(selected);
							String text = nowPlaying.length() == 0
									? getString(com.obviZo.R.string.listening_to,
									AppUtils.getAppName(this, themeColor)) : nowPlaying;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Caching applies only to remote items that are not live streams. A play intent for
			// this track, with its playlist id, manager prefix, title and a pending playlist-load
			// intent, is wrapped in a PendingIntent that the download uses to start playback once
			// the file is cached.
			case GROUP_ID_CACHE:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.streamType.isLive())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// because the platform returns an existing PendingIntent when the request
						// code and intent match, which would mix up intents for different tracks.
						int requestCode = RequestCodes.next();
						String title = selected.title;
						Intent playIntent = new Intent("com.obviZo.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.obviZo.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.obviZo.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_MANAGER_PREFIX",
								Audio271796_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.obviZo.extra.TITLE", title);
						}
						Intent loadIntent = Audio271796_PlaylistManager.createLoadIntent(this, "Audio271796_playlist.json");
						playIntent.putExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (autoplayIntent != null)
						{
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD intent that carries the same url and
							// autoplay intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(selected.url, false, true, autoplayIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues the download without playing; a bound service uses downloadIfAbsent,
			// otherwise a DOWNLOAD intent with autoplay set to false is sent.
			case GROUP_ID_AUTOCACHE:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null && selected.isRemote() && !selected.streamType.isLive())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.obviZo.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
							downloadIntent.putExtra("com.obviZo.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							audioCacheService.downloadIfAbsent(selected.url);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback, so before the
			// cache connection is made this action does nothing.
			case GROUP_ID_NEVERCACHE:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						audioCacheService.cancelDownload(selected.url);
					}
				}
				break;
			// Play and autoplay entries both start the track at once through playTrack.
			case GROUP_ID_PLAY:
			case GROUP_ID_AUTOPLAY:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the track the service is playing from this playlist; a
			// selection for any other track is consumed without effect.
			case GROUP_ID_PAUSE:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case GROUP_ID_STOP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// For the current track the player seeks to 0 and its stored progress is reset; for
			// another track only the stored progress is reset, and only when the cache service is
			// bound. The list is redrawn whenever something changed so progress marks update.
			case GROUP_ID_RESTART:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_ID_UNCACHE:
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.obviZo.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.obviZo.extra.FROM_URI", selected.url);
							startService(deleteIntent);
						}
						else
						{
							audioCacheService.deleteCached(selected.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the selection as consumed, even when its guard skipped the
		// action.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		switch (requestCode)
		{
			case REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS:
			{
				// Returning from the system write-settings screen resumes a pending sound action
				// with the storage check; if the user did not grant the setting, the pending
				// request is dropped. super receives every result afterwards.
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
			break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Both closing paths clear showingTrackInfo, so the dialog is not
								// saved as open and not reopened after a restore.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface arg0)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dialog = dlg;
				dlg.setMessage(getString(com.obviZo.R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog stops a running loader and removes the dialog so
				// the next showDialog builds a fresh one; with no loader running, cancel only
				// dismisses it.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface arg0)
					{
						if (trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section below has a heading, a divider line and a text view; all three are
			// shown when the matching field is non-empty and set to GONE otherwise, so empty
			// fields leave no blank gap.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(com.obviZo.R.id.title_text);
				if (tv != null)
				{
					// An empty or null title shows the track_has_no_title string instead.
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(com.obviZo.R.string.track_has_no_title));
				}
				View t1 = trackInfoView.findViewById(com.obviZo.R.id.artist_heading);
				View t2 = trackInfoView.findViewById(com.obviZo.R.id.artist_line);
				TextView t3 = (TextView)trackInfoView.findViewById(com.obviZo.R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (t1 != null)
					{
						t1.setVisibility(View.VISIBLE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.VISIBLE);
					}
					if (t3 != null)
					{
						t3.setText(trackInfoArtist);
						t3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t1 != null)
					{
						t1.setVisibility(View.GONE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.GONE);
					}
					if (t3 != null)
					{
						t3.setVisibility(View.GONE);
					}
				}
				t1 = trackInfoView.findViewById(com.obviZo.R.id.album_heading);
				t2 = trackInfoView.findViewById(com.obviZo.R.id.album_line);
				t3 = (TextView)trackInfoView.findViewById(com.obviZo.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (t1 != null)
					{
						t1.setVisibility(View.VISIBLE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.VISIBLE);
					}
					if (t3 != null)
					{
						t3.setText(trackInfoAlbum);
						t3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t1 != null)
					{
						t1.setVisibility(View.GONE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.GONE);
					}
					if (t3 != null)
					{
						t3.setVisibility(View.GONE);
					}
				}
				t1 = trackInfoView.findViewById(com.obviZo.R.id.year_heading);
				t2 = trackInfoView.findViewById(com.obviZo.R.id.year_line);
				t3 = (TextView)trackInfoView.findViewById(com.obviZo.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (t1 != null)
					{
						t1.setVisibility(View.VISIBLE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.VISIBLE);
					}
					if (t3 != null)
					{
						t3.setText(trackInfoYear);
						t3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t1 != null)
					{
						t1.setVisibility(View.GONE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.GONE);
					}
					if (t3 != null)
					{
						t3.setVisibility(View.GONE);
					}
				}
				t1 = trackInfoView.findViewById(com.obviZo.R.id.shoutcast_heading);
				t2 = trackInfoView.findViewById(com.obviZo.R.id.shoutcast_line);
				t3 = (TextView)trackInfoView.findViewById(com.obviZo.R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (t1 != null)
					{
						t1.setVisibility(View.VISIBLE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.VISIBLE);
					}
					if (t3 != null)
					{
						t3.setText(trackInfoShoutcast);
						t3.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (t1 != null)
					{
						t1.setVisibility(View.GONE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.GONE);
					}
					if (t3 != null)
					{
						t3.setVisibility(View.GONE);
					}
				}
				t1 = trackInfoView.findViewById(com.obviZo.R.id.description_heading);
				t2 = trackInfoView.findViewById(com.obviZo.R.id.description_line);
				t3 = (TextView)trackInfoView.findViewById(com.obviZo.R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (t1 != null)
					{
						t1.setVisibility(View.VISIBLE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.VISIBLE);
					}
					if (t3 != null)
					{
						t3.setText(trackInfoDescription);
						t3.setVisibility(View.VISIBLE);

						// Restore the saved scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.obviZo.R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog has been laid out;
							// scrolling earlier would have no content height to scroll within.
							scrollView.post(new Runnable()
							{
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (t1 != null)
					{
						t1.setVisibility(View.GONE);
					}
					if (t2 != null)
					{
						t2.setVisibility(View.GONE);
					}
					if (t3 != null)
					{
						t3.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starts the loader that fits the item: live streams read stream metadata by url,
			// assets are read through a file descriptor, and other items are read by url. Keeping
			// the task in trackInfoLoader lets the progress dialog's cancel handler stop it.
			if (pendingTrackItem != null)
			{
				// A live stream whose url matches lastBadHtml is not fetched; showTrackInfo is
				// called at once with the empty result, so only the title and description appear.
				if (pendingTrackItem.streamType.isLive())
				{
					if (hasNewHtml(pendingTrackItem.url))
					{
						AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						Audio271796$16 callback = new Audio271796$16(this, item);
						MetadataTask2 task = new MetadataTask2(callback);
						trackInfoLoader = task;
						task.execute(item.url);
					}
					else
					{
						showTrackInfo(pendingTrackItem, TrackInfo2.empty());
					}
				}
				else
				{
					AudioItem item = pendingTrackItem;
					pendingTrackItem = item;
					Audio271796$17 callback = new Audio271796$17(this, item);
					if (item.isAsset())
					{
						// The track is in the assets folder; read it through a file descriptor.
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoLoader = task;
						try
						{
							String url = item.url;
							AssetManager assets = getAssets();
							// The asset path is the url placed under the playlist folder, as in
							// "music" plus "a.mp3" giving "music/a.mp3"; a null or empty folder
							// uses the url as it is.
							String folder = playlist != null ? playlist.folder : null;
							String filePath = (folder == null || "".equals(folder)) ?
									url : folder + "/" + url;
							AssetFileDescriptor descriptor = assets.openFd(filePath);
							task.execute(descriptor);

						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the pending state is cleared before
							// posting the follow-up for this item, so a saved instance state does
							// not retry the failed item.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio271796$18(this, item));
							}
						}
					}
					else
					{
						// Remote files are read by URL.
						MetadataTask task = new MetadataTask(callback);
						trackInfoLoader = task;
						task.execute(item.url);
					}
				}
			}
			else
			{
				// With no pending item, for example when the progress dialog is prepared again
				// without one, a follow-up runnable is posted to handler instead of starting a
				// load.
				if (handler != null)
				{
					handler.post(new Audio271796$19(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Set the initial shuffle mode on the menu
		MenuItem mnuShuffle = menu.findItem(R.id.shuffle_mode);
		if (mnuShuffle != null)
		{
			SubMenu subShuffle = mnuShuffle.getSubMenu();
			if (subShuffle != null)
			{
				MenuItem mnuShuffleSet;
				// The checked item comes from getShuffleMode, so the menu shows the stored mode
				// even before a playlist exists.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					mnuShuffleSet = subShuffle.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					mnuShuffleSet = subShuffle.findItem(R.id.shuffle_mode_on);
				}
				if (mnuShuffleSet != null)
				{
					mnuShuffleSet.setChecked(true);
				}
			}
		}

		// Set the initial repeat mode on the menu
		MenuItem mnuRepeat = menu.findItem(R.id.repeat_mode);
		if (mnuRepeat != null)
		{
			SubMenu subRepeat = mnuRepeat.getSubMenu();
			if (subRepeat != null)
			{
				MenuItem mnuRepeatSet;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
				switch (repeatMode)
				{
					case OFF:
						mnuRepeatSet = subRepeat.findItem(R.id.repeat_mode_off);
						break;
					case ONE_TRACK:
						mnuRepeatSet = subRepeat.findItem(R.id.repeat_mode_single);
						break;
					case ALL_TRACKS:
						mnuRepeatSet = subRepeat.findItem(R.id.repeat_mode_all);
						break;
					default:
						mnuRepeatSet = subRepeat.findItem(R.id.repeat_mode_off);
						break;
				}
				if (mnuRepeatSet != null)
				{
					mnuRepeatSet.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A cancelled request gives an empty result array, so only an explicit grant in the first slot
	 * sets the sound for the remembered track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{

		switch (requestCode)
		{
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending fields are cleared for every request code, including codes passed on to
		// super, so a later result cannot reuse a stale track index.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M) there is no separate write-settings grant, so true is returned; from M
		// on the platform check Settings.System.canWrite decides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending action and track before asking, since the answer comes back later
	 * through onActivityResult with request code 50; declining or cancelling the dialog clears
	 * both.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = trackIndex;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Ask the user to let this app write the system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obviZo"));
						// The system screen opens for the package named in the URI, and its result
						// returns to onActivityResult under
						// REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS.
						startActivityForResult(intent, REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS);
					}
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		};
		showConfirmDialog(message, buttonHandler, cancelHandler);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which value; cancelHandler
	 * covers back-press or outside-tap dismissal, which fires neither button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonHandler)
				.setNegativeButton(android.R.string.cancel, buttonHandler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and a phone for ringtones; the first failure shows a toast and stops. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the sound type.
	 */
	private void setSoundFromTrack(int itemIndex, int soundType)
	{
		// Sounds can only be set from external storage.
		if (!isExternalStorageMounted())
		{
			String typeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(com.obviZo.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		// An out-of-range index gives a null item instead of calling getItem, and reaches the
		// toast below.
		AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.streamType.isLive())
		{
			// Can't set from live streams
			String typeName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(com.obviZo.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			return;
		}

		// Ringtones need phone service. Notification and alarm sounds
		// work on devices without it, such as tablets.
		if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, com.obviZo.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The work happens in SetRingtoneService; its RINGTONE_SET and ERROR broadcasts reach
		// SetRingtoneReceiver, registered in onStart.
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.obviZo.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(setRingtoneIntent);
	}

	// The request code is one of the REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_* values.
	private void checkStoragePermissionAndSet(int requestCode, int itemIndex)
	{
		// Storing the request before any dialog lets the rationale dialog's OK button and
		// onRequestPermissionsResult find the action and track later.
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
		{
			// When the platform advises explaining the request, a confirm dialog comes first and
			// OK then asks for the permission with the stored code; otherwise the request is made
			// directly and the answer reaches onRequestPermissionsResult.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
			{
				// Explain to the user why storage access is needed
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio271796.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				};
				showConfirmDialog(message, buttonHandler, cancelHandler);
				return;
			}
			// Request the permission directly.
			ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
			// In both request paths the pending fields stay set, because
			// onRequestPermissionsResult needs them; they are cleared only when the permission was
			// already granted.
			return;
		}

		// Permission already granted.
		switch (requestCode)
		{
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
				setSoundFromTrack(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
				setSoundFromTrack(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
				setSoundFromTrack(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// With the permission already granted the action has run synchronously, so nothing is
		// pending any more.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist is expandable, reload or expand it as needed.
		if (playlistExpandable)
		{
			AdManager.reset();
			// Only an expandable playlist is refreshed here: a status of EXPANDED expands the
			// resource tracks again and SAVED reloads the file with a one-day limit, while any
			// other status leaves the playlist as it is.
			PlaylistStatus pleStatus = Audio271796_PlaylistManager.readStatus(this);
			if (pleStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (pleStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(ONE_DAY_EXPIRE);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The pending item is saved so onCreate treats a recreation during a track-info fetch as
		// gettingInfo and passes a max age of 0 when loading the playlist.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored trackInfoScrollY is not written to the bundle.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(com.obviZo.R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(KEY_START_PROGRESS, progressStartPending);
		outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(KEY_STATUS_TEXT, statusText);
	}

	/**
	 * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
	 * them, and any other id goes to super.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Text shown by the track-info dialog: showTrackInfo fills it, onPrepareDialog copies it into
	 * the views, and it is saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoDescription;
	String trackInfoShoutcast;
	int trackInfoScrollY;

	/**
	 * Set when the info dialog is first created and read by onPrepareDialog and
	 * onSaveInstanceState; it stays null until that dialog has been created once.
	 */
	private View trackInfoView;

	boolean showingTrackInfo;

	AudioItem pendingTrackItem;        // Item for which we are fetching the track info
	TrackInfoTask trackInfoLoader;    // Task that loads the track info
	/**
	 * Read by hasNewHtml, which decides whether a live stream's metadata is fetched; restored in
	 * onCreate from the saved state.
	 */
	volatile String lastBadHtml;

	/**
	 * The list view and its layout manager; the layout manager supplies the first visible row for
	 * saveScrollState and the scroll for restoreScrollPosition.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	/**
	 * Set when the track arrays name tracks the manager must expand; it decides whether the
	 * playlist is loaded through the manager, saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirstTrack;

	/**
	 * Preference keys inside the file from getPrefs; the stored values are enum names read back
	 * with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	private boolean retainingInstance;

	/**
	 * Example: title "Song", album "Live" and artist "Band" give "Song (Live, Band)". A remote
	 * item also gets its URI after a space. With no title, the URI alone is used. A non-empty result is
	 * wrapped in listening_to.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		// Starts empty, so a null item gives an empty result and callers substitute their own
		// fallback text.
		String nowPlaying = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part lists album, artist and year in that order, comma
				// separated, skipping missing ones, so an item with only artist "Band" and year
				// "1999" gets " (Band, 1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
						{
							title += ", " + artist;
						}
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasArtist)
					{
						title += artist;
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					title += ")";
				}
				if (item.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.url;
				}
				nowPlaying = title;
			}
			else if (item.url != null && item.url.length() > 0)
			{
				// An item without a title falls back to its url alone, without the album details;
				// with neither, the result stays empty.
				nowPlaying = item.url;
			}
		}
		// An empty result is returned as "" rather than wrapped, so callers can test its length
		// and pick their fallback.
		return nowPlaying.length() == 0 ? "" : getString(R.string.listening_to, nowPlaying);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The player type is refreshed on every start from preferences, though the intents built
		// in this class pass player type 0 themselves.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !bindRequested)
		{
			// bindRequested is set before binding so a second onStart, or playTrack, does not bind
			// again while the connection is still pending; the service gets the START action along
			// with the bind.
			bindRequested = true;
			Intent intent = new Intent("com.obviZo.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// cacheBound holds whether bindService accepted the request, so onStop unbinds only a
			// connection that was actually requested.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// Each receiver is registered only while its field is null and onStop nulls it after
			// unregistering, so every start registers once and every stop removes it.
			IntentFilter filter = new IntentFilter("com.obviZo.broadcast.STATE_CHANGED");
			filter.addAction("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obviZo.broadcast.POSITION_CHANGED");
			filter.addAction("com.obviZo.broadcast.TRACK_CHANGED");
			filter.addAction("com.obviZo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		// Register for Ringtone management broadcasts
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obviZo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obviZo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		// Register for PlaylistManager broadcasts
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obviZo.Audio271796.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Set the initial state of the seek bar and play/pause buttons
		updateSeekBar();
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.obviZo.Audio271796.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio271796_PlaylistManager.class);
		// An empty playlist with the fixed id, the current modes and this class as owner is
		// published through the static setter before the service starts, as in savePlaylist; the
		// intent carries the ids of the resource arrays that hold the track data.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = AUDIO_IDENTIFIER + "/playlist_6";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Playlist emptyPlaylist = builder.build();
		Audio271796_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio271796_track_files);
		intent.putExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio271796_track_titles);
		intent.putExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio271796_track_descriptions);
		intent.putExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio271796_track_types);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", "Audio271796_playlist.json");
		// The manager is asked to save after expanding, which is why PLAYLIST_EXPANDED does not
		// call savePlaylist as PLAYLIST_LOADED does.
		intent.putExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives
		// in PlaylistManagerReceiver, or until onStop.
		startRefreshAnimation();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so a
		// save does not overlap the manager's own work on the same file.
		if (playlistExpandable && !Audio271796_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind that was only requested is also undone, since bindService registers the
		// connection at once even before onServiceConnected.
		if (serviceBound || bindRequested)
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
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Dropping the cached title and seek bar views makes them be looked up again on the next
		// start; a null seekBar also ends progressUpdater at its next tick.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinkTimer != null) blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveScrollState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(com.obviZo.R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int text)
	{
		// A background value of -1 means no swatch color was found, so the controls keep their
		// background; the text color, possibly -1 too, still goes to applyThemeColors.
		if (bg != -1)
		{
			toolbarSwatchColor = bg;
			LinearLayout layout = (LinearLayout)findViewById(com.obviZo.R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColors(text);
	}

	/**
	 * The activity uses the shared audio_main layout; the music controls inside it are inflated
	 * from a ViewStub in onCreate.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * -1 means not set yet; onCreate replaces it with the app's accent color, and it is passed to
	 * AppUtils.getAppName when building share text.
	 */
	int themeColor = -1;

	/**
	 * 50 identifies the system write-settings screen started for a result, while 1 to 3 are
	 * storage permission request codes that also tell which sound type to set; the two sets must
	 * not overlap.
	 */
	private static final int REQUEST_CODE_ACTION_MANAGE_WRITE_SETTINGS = 50;
	private static final int REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
	private static final int REQUEST_CODE_ACTION_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Obtained in onCreate before onStart registers any receiver, which needs it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The playlist shown in the list; it can be replaced by a loaded playlist or by the service's
	 * own instance, and stays null while the manager is still loading.
	 */
	private Playlist playlist;

	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	private boolean needRefreshAction;

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY_EXPIRE = 24L * 60L * 60L * 1000L;    // A day in millisecs

	private AdViewHolder progressPoller;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;

	private TextView trackTitleView;
	private int toolbarSwatchColor;

	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Toast toast = null;
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Both colors start at the same fixed default and are replaced by applyThemeColors in onCreate
	 * and onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;

	/**
	 * -1 means no request; onCreate reads it from the intent extra, and updateRecyclerAdapter or
	 * onServiceConnected plays it once and resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The seek bar is looked up again on each call because onStop clears the cached field.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only a service playing this playlist enables the bar; the max is the track duration,
			// so progress values are positions in the same unit the service reports.
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service when the title view is not cached or
					// the stored status shows nothing or no_track, so an error text shown earlier
					// is not overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int playerPosition = audioService.getCurrentPosition();
					String posText;
					if (playerPosition != -1)
					{
						seekBar.setProgress(playerPosition);
						posText = TimeFormatter.format(playerPosition);
					}
					else
					{
						seekBar.setProgress(0);
						posText = "0:00";
					}
					setCurrentTimeText(posText);
					int playerDuration = audioService.getDuration();
					if (playerDuration != -1)
					{
						posText = TimeFormatter.format(playerDuration);
					}
					else
					{
						posText = "0:00";
					}
					setTotalTimeText(posText);
					// While playing, progressUpdater is scheduled for one second later and then
					// keeps rescheduling itself.
					if (audioService.isPlaying())
					{
						// Sets up the progress update
						seekBar.postDelayed(progressUpdater, MILLISECS_PER_SEC);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is attached again on every call; a user drag seeks the service only
				// while it plays this playlist, but the time text follows the drag in all cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Without this playlist playing, the bar is disabled and cleared, the blink stops
				// and the list is redrawn so no row stays marked as current.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Unlike updateSeekBar this keeps a cached seek bar and only looks it up when the field is
	 * null.
	 */
	private void resetSeekBarProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	// This is the progress poller; it runs once a second while playing.
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends when the service or seek bar is gone; the seek bar is nulled in
			// onStop.
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				return;
			}
			int progress = audioService.getCurrentPosition();
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTimeText(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTimeText("0:00");
			}
			// The next run is scheduled only while playing, so a pause or stop ends the polling
			// until updateSeekBar schedules it again.
			if (audioService.isPlaying())
			{
				// Continues the progress update.
				seekBar.postDelayed(progressUpdater, MILLISECS_PER_SEC);
			}
		}
	};

	/**
	 * The time views are looked up once and cached, so later calls only set text.
	 */
	private void setCurrentTimeText(String currentTimeString)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTimeString);
		}
	}

	private void setTotalTimeText(String totalTimeString)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(totalTimeString);
		}
	}

	/**
	 * statusText mirrors the title so other code can test whether no_track or an error is showing,
	 * and it is saved across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * The local current index moves even when nothing can play; playback needs both an item at
	 * that index in the adapter and the service.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		// The item comes from the adapter rather than the playlist field, so the index refers to
		// the rows the adapter shows.
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;    // Start playing from the beginning
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear the title view so it is looked up again
			trackTitleView = null;

			// If the service is not bound yet the play intent is also used to bind, and the method
			// returns before updateSeekBar; onServiceConnected updates the controls once the
			// connection arrives.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Set the state of the seek bar (play/pause buttons are handled in updateSeekBar)
			updateSeekBar();
		}
	}

	private void applyThemeColors(int toolbarTextColor)
	{
		// -1 means no toolbar text color was supplied, so the primary text color of the toolbar
		// theme is used; if no toolbar theme is set, primaryColor keeps its earlier value.
		if (toolbarTextColor == -1)
		{
			// No toolbar text color given; take it from the toolbar theme.
			int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				toolbarTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, id));
				primaryColor = toolbarTextColor;
			}
		}
		else
		{
			primaryColor = toolbarTextColor;
		}
		// secondaryColor starts equal to primaryColor and is replaced by the theme's secondary
		// color only when a toolbar theme exists.
		secondaryColor = primaryColor;

		int id = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), primaryColor);
		}

		// Apply color filters to the control images
		ImageView img = (ImageView)findViewById(R.id.play);
		if (img != null)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.pause);
		if (img != null)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Set the color of the track title
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(primaryColor);
		}

		// Set the colors of the time display
		TextView timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
		img = (ImageView)findViewById(R.id.prev);
		if (img != null)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.next);
		if (img != null)
		{
			img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		// The shuffle and repeat indicators get secondaryColor here; updateShuffleIndicator and
		// updateRepeatIndicator may later re-tint them by mode.
		img = (ImageView)findViewById(R.id.indicator_shuffle);
		if (img != null)
		{
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		img = (ImageView)findViewById(R.id.indicator_repeat);
		if (img != null)
		{
			img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView)findViewById(R.id.time_total);
		if (timeView != null)
		{
			timeView.setTextColor(primaryColor);
		}
	}

	// Button handler
	@Override
	public void onClick(View v)
	{

		// A null view is ignored; otherwise the view id picks the control.
		if (v == null)
		{
			return;
		}

		final int id = v.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;    // Start playing from beginning
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the playlist's current track, or track 0 when there is no playlist;
				// the service is handed the playlist first so the index refers to it.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.obviZo.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEventName();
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
			// While the service plays this playlist, prev and next go to the service; otherwise
			// only the local current index moves and the list is redrawn, with no playback
			// started.
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recycler.getAdapter();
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
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recycler.getAdapter();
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
		else if (id == R.id.indicator_shuffle)
		{
			// The button switches between the two shuffle modes based on the stored mode and shows
			// a toast for the new one.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.obviZo.R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.obviZo.R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			switch (repeatMode)
			{
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.obviZo.R.string.repeat_is_off));
					break;
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.obviZo.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.obviZo.R.string.repeating_all_songs));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * A single Toast is reused, so pressing a toggle several times replaces the text instead of
	 * queueing several toasts.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service instance is taken from the binder's service field; the state checks and
			// updates below need it.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;

			// Set the initial state of the seek bar (play/pause buttons are handled in updateSeekBar)
			updateSeekBar();
			// The time blink resumes when the connected service is paused on this playlist,
			// matching what AudioServiceReceiver does for a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTimer != null)
				{
					blinkTimer.start();
				}
			}

			// Share our playlist with the service, or take over the service's copy of it.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given our playlist; one holding the same playlist is
				// adopted instead, so the activity and service share a single object and index
				// changes made by either are seen by both.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					boolean sameTitle = playlist.isSamePlaylist(servicePlaylist);
					if (sameTitle)
					{
						playlist = servicePlaylist;
						audioService.trackIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An auto play request left waiting by updateRecyclerAdapter for a missing service
				// is carried out now; unlike there, it plays without checking the service state.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					playTrack(0);
					autoPlayFirstTrack = false;
				}
			}

			// Set the shuffle mode and repeat mode indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheBound = true;

			// Set the cache data file names.
			audioCacheService.setCurrentFile("audio_cache.dat");
			// The shared "audio_cache.dat" is made current and the file named for this activity is
			// passed to mergeAndDelete, before the sync task reads cache state.
			audioCacheService.mergeAndDelete("Audio271796_cache.dat");

			// A new sync task is started on each connection; onStop cancels it and clears the
			// field.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio271796.this;
			cacheSyncTask.execute();
		}

		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			progressPoller = null;
		}
	};

	private int displayRotation = -1;

    /**
     * Each tick flips the current-time view between visible and invisible, making the time blink
     * while paused; stopTimeBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            // Update the time field blink visibility
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timerBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timerBlinkVisible = !timerBlinkVisible;
            }
        }
    });
    /**
     * Created with the activity on its thread, so runnables posted from task callbacks run there.
     */
    private final Handler handler = new Handler();
    private String statusText;

    private boolean timerBlinkVisible = false;

	// Stops the time blink effect and leaves the current time visible
	private void stopTimeBlink()
	{
		// Both the timer and a cached time view are needed; the view is made visible again so the
		// blink cannot stop while the time is hidden.
		if (blinkTimer != null && timeCurrentView != null)
		{
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Runs on a background thread after the cache service connects and compares each playlist
	 * item's cache record with the files on disk and with the player's current state;
	 * onPostExecute redraws the list when any record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio271796 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			// The playlist reference is read once, so a playlist replaced during the run does not
			// change the items this pass walks over.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null)
			{
				// Both network checks are read once per pass, so every item is judged against the
				// same allowances.
				boolean cacheAvailable = NetworkState.isCacheAllowed();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// Sync the cache states with what is playing or paused
					boolean isSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list nowPlaying is an empty item; isCurrent
					// is only used below together with isSamePlaylist.
					AudioItem nowPlaying = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistSize = playlist.size();
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.url;
						boolean isCurrent = item.isSame(nowPlaying);
						// For downloaded items, a pinned one loses its flag when caching is not
						// allowed or its file is gone, and an unpinned DOWNLOADED one gets the
						// flag when its file exists or drops back to NONE when it does not.
						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.pinned)
							{
								if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName)))
								{
									activity.audioCacheService.setFlag(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState cacheItemState = cacheItem.state;
							// With downloads allowed, QUEUED remote non-live items are started if
							// absent; a PLAYING or STREAMING record for any item that is not the
							// service's current track is set to STOPPED.
							if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.streamType.isLive())
								{
									activity.audioCacheService.downloadIfAbsent(item.url);
								}
							}
							else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) &&
									(!isSamePlaylist || !isCurrent))
							{
								activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The service's current track gets STREAMING, PLAYING or PAUSED to match
						// the player; when it is neither playing nor paused, its record is left as
						// it was.
						if (isSamePlaylist && isCurrent)
						{
							CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									cacheState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									cacheState = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if (!activity.audioService.isPaused())
								{
									continue;
								}
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.audioCacheService.setStatus(fromUri, cacheState);
							changed = true;
						}
					}
				}
				else
				{
					// The audio service is not available; only check the downloaded files.
					int playlistSize = playlist.size();
					// Without the service only the file checks run: no queued downloads are
					// started and no playing states change.
					for (int i = 0; i < playlistSize && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item == null)
						{
							continue;
						}
						String fromUri = item.url;
						if (activity.audioCacheService.isDownloaded(fromUri))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
							if (cacheItem.pinned)
							{
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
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
								if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName))
								{
									activity.audioCacheService.setFlag(fromUri, true);
								}
								else
								{
									activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			// The boxed result from doInBackground is unboxed here; the list is redrawn only when
			// something changed, the task was not cancelled and the list view exists.
			Boolean changed = (Boolean)object;
			if (!isCancelled() && changed && activity.recycler != null)
			{
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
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

	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces the local
	 * one, a failed load falls back to expanding the resource tracks, and an expand error stops
	 * the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sameTitle is computed before the playlist field is replaced, so it compares the
				// service's list with the old local playlist.
				boolean sameTitle = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sameTitle = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded playlist comes from the static current playlist, not from the
				// broadcast, and the stored shuffle and repeat modes override the modes it was
				// loaded with.
				Playlist p = Audio271796_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// sameTitle is true only when audioService is non-null, so the service is set
					// here without another null check.
					if (sameTitle)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updateSeekBar();

					// Start the time blink when paused on this playlist.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
					}
				}
			}
			else if ("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist could be loaded, so it is rebuilt from the resource track
				// arrays.
				expandPlaylist();
			}
			else if ("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except that the manager saves an expanded playlist
				// itself; the refresh animation stops even if no playlist was published.
				boolean sameTitle = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sameTitle = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio271796_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateRecyclerAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameTitle)
					{
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.obviZo.Audio271796.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.obviZo.Audio271796.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.obviZo.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant; only ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts while the service plays another playlist, or while either side is
			// missing, are ignored so they cannot change this screen's controls.
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			String text;
			if ("com.obviZo.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.obviZo.extra.STATE");
				intent.getIntExtra("com.obviZo.extra.PLAYER_TYPE", 0);
				// Preparing shows the title and the pause button and resets the position; Stopped
				// resets the position and clears a title other than no_track; Playing restarts
				// seek updates; Paused starts the time blink. The list is then redrawn so row
				// states follow.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBarProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
						{
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obviZo.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position from the broadcast moves the bar and time text directly; a
					// missing extra gives 0.
					int position = intent.getIntExtra("com.obviZo.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty or missing text shows no_track. While stopped, a title already showing
				// something other than no_track is cleared to "", so a stale track name does not
				// linger after stop.
				text = intent.getStringExtra("com.obviZo.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else
				{
					// When stopped and the title already shows something other than the
					// default, clear it.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.obviZo.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to do.
			}
			else if ("com.obviZo.broadcast.ERROR".equals(action))
			{
				// The service's error message replaces the title, and statusText keeps it so
				// updateSeekBar does not overwrite it.
				text = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// A playing flag counts only while the service plays this playlist; then exactly one of
		// play and pause is visible.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set first, before onStart registers any receiver through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.obviZo.R.string.Audio271796_activity_title);

		// Inflate the music controls
		ViewStub ph = (ViewStub)findViewById(R.id.music_controls);
		// The music controls are inflated from the stub; if inflation gives no view, the stub is
		// hidden.
		if (ph != null)
		{
			ph.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of giving it
			// the stub's id.
			ph.setInflatedId(View.NO_ID);
			View v = ph.inflate();
			if (v == null)
			{
				ph.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null)
		{
			imageButton.setOnClickListener(this);
		}

		// Set up the list view
		recycler = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView the list's own size does not depend on its contents, so
		// adapter changes skip a full relayout of the list view.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		// The accent color is looked up only while themeColor still holds -1.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getAccentColor(this);
		}

		//region Restore member variables; the playlist is not restored this way

		boolean gettingInfo = false;
		if (savedInstanceState != null)
		{
			boolean v = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = v;
			// gettingInfo becomes true when the info dialog was showing or a fetch was pending,
			// and later selects a max age of 0 for the playlist load.
			gettingInfo = v;
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (pendingTrackItem != null)
			{
				gettingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
		}

		//endregion

		//region Check for an existing load or expand through the PlaylistManager service

		Intent intent = getIntent();
		if (intent != null)
		{
			// An AutoPlayTrack extra requests a track to play once the playlist and service are
			// ready; -1 means none.
			autoPlayTrack = intent.getIntExtra(AutoPlayDataKey, -1);
			intent.getBooleanExtra(FromNotificationDataKey, false);
		}
		autoPlayFirstTrack = false;
		// When the manager is idle, the playlist is loaded through it if expandable or built
		// directly from resources; when it is busy, for example after a rotation, the playlist
		// stays null until its broadcast arrives.
		if (!Audio271796_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					com.obviZo.R.array.Audio271796_track_types,
					com.obviZo.R.array.Audio271796_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload the playlist, refreshing it if it is older than a day.
				boolean retainData = showingTrackInfo || gettingInfo;
				// retainData picks 0 instead of ONE_DAY_EXPIRE as the max age handed to the
				// manager.
				long updateInterval = retainData ? 0L : ONE_DAY_EXPIRE;
				startPlaylistLoad(updateInterval);
			}
			else
			{
				// A playlist that cannot be expanded is built here from the four resource arrays
				// and shown at once, with no manager involved.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = AUDIO_IDENTIFIER + "/playlist_6";
				builder = builder.addTracks(this,
						com.obviZo.R.array.Audio271796_track_files,
						com.obviZo.R.array.Audio271796_track_titles,
						com.obviZo.R.array.Audio271796_track_descriptions,
						com.obviZo.R.array.Audio271796_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerName = getClass().getName();
				playlist = builder.build();

				updateRecyclerAdapter();
			}
		}
		else
		{
			// After a recreation these flags were restored from the bundle; only a first creation
			// works them out again.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						com.obviZo.R.array.Audio271796_track_types,
						com.obviZo.R.array.Audio271796_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expand already running gets its refresh animation back; its end is reported by
			// broadcast.
			if (Audio271796_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		//endregion

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Loads an ad into the content ad layout at creation; onDelayedAdLoad loads into the same
		// layout.
		LinearLayout layout = (LinearLayout)findViewById(com.obviZo.R.id.contentAdLayout);
		AdManager.loadAd(this, layout);
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The current display rotation is recorded when the display is available.
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the text color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Intent extra keys read in onCreate: AutoPlayTrack carries the track to auto play, and the
	 * notification flag is read but its value is not kept.
	 */
	private static final String AutoPlayDataKey = "AutoPlayTrack";
	private static final String FromNotificationDataKey = "fromNotification";
	private static final int MILLISECS_PER_SEC = 1000;
	private static final String AUDIO_IDENTIFIER = "Audio271796";
}
