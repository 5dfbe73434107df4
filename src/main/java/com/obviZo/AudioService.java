/*
 * Keeps at most one MediaPlayer, created afresh for each track in play() and released before the
 * next. The ACTION_* intents handled in onStartCommand drive play, pause, stop, next and previous.
 * Completion advances through the Playlist, and errors stop playback. Every state, track, text and
 * seek change is sent as a local broadcast. The service runs in the foreground with an ongoing
 * notification once a track plays.
 */
package com.obviZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer, driven by the screens' intents, and broadcasts its
 * state to them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	static final String ACTION_PLAY = "com.obviZo.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.obviZo.audio.action.PAUSE";
	static final String ACTION_STOP = "com.obviZo.audio.action.STOP";
	static final String ACTION_NEXT = "com.obviZo.audio.action.NEXT";
	static final String ACTION_PREVIOUS = "com.obviZo.audio.action.PREVIOUS";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here; it lets the static
	 * notify methods reach the running service, and it is null when none runs.
	 */
	private static AudioService instance;

	/** The position in ms that the next prepared track starts at. */
	public int trackIndex;

	private MediaPlayer player;
	private Playlist playlist;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * True only from onPrepared until the next release; it guards every player call that needs a
	 * prepared player.
	 */
	private boolean prepared;
	private boolean autoPlay = true;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	/**
	 * Set when ACTION_PLAY names a playlist the service does not hold; notifyPlaylistLoaded plays
	 * pendingIndex once a playlist with this id arrives.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;

	/** A playlist that a manager loaded: the service takes it when it waits for it. */
	static void notifyPlaylistLoaded(Playlist playlist)
	{
		AudioService service = instance;
		// A playlist with any other id, or no id, is ignored. The pending id is cleared before
		// playing, so a repeated notification does not restart the track.
		if (service != null && playlist != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId))
		{
			service.pendingPlaylistId = null;
			service.setPlaylist(playlist);
			service.play(service.pendingIndex);
		}
	}

	/** A playlist that a manager expanded anew: the one being played stays until a screen hands the new one. */
	static void notifyPlaylistExpanded(Playlist playlist)
	{
		notifyPlaylistLoaded(playlist);
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getNextAction() { return ACTION_NEXT; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public PlaybackState getState()
	{
		return state;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** Whether a prepared track starts playing by itself. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public boolean isPrepared() { return prepared; }

	public boolean isPlaying() { return state == PlaybackState.Playing; }

	public boolean isPaused() { return state == PlaybackState.Paused; }

	public boolean isStopped() { return state == PlaybackState.Stopped; }

	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote() && cachedFile(currentItem) == null;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public int getCurrentPosition()
	{
		// Returns -1 while no track is prepared, and the same holds for getDuration.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int msec)
	{
		if (prepared)
		{
			player.seekTo(msec);
			Intent intent = broadcast("com.obviZo.broadcast.POSITION_CHANGED");
			intent.putExtra("com.obviZo.extra.SEEK_POSITION", msec);
			broadcaster.sendBroadcast(intent);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent gives a null action, which matches no branch, so nothing happens.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			int index = intent.getIntExtra("com.obviZo.extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra("com.obviZo.extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra("com.obviZo.extra.PLAYLIST_LOAD_INTENT");
			// The loading path is taken only when both an id and a load intent are given and the
			// held playlist is missing or has another id.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
			{
				// The screen is gone: its playlist is loaded from its file, then played.
				pendingPlaylistId = null;
				pendingIndex = index;
				try
				{
					loadIntent.send();
					// The id is recorded only after send() succeeds; on cancellation it stays
					// null, so a late load is not played.
					pendingPlaylistId = playlistId;
				}
				catch (PendingIntent.CanceledException e)
				{
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
			else if (state == PlaybackState.Paused && (index == -1 || (playlist != null && playlist.isCurrentIndex(index))))
			{
				resume();
			}
			else
			{
				play(index);
			}
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_NEXT.equals(action))
		{
			advance(Playlist.AdvanceReason.MANUAL);
		}
		else if (ACTION_PREVIOUS.equals(action))
		{
			// Nothing happens when previous() returns false.
			if (playlist != null && playlist.previous())
			{
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY means the system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	/** Plays the playlist's track at index, or its current track when index is -1. */
	void play(int index)
	{
		if (playlist == null)
		{
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		if (index != -1)
		{
			playlist.setCurrentIndex(index);
		}
		AudioItem item = playlist.getCurrentItem();
		// An index that yields no item falls back to track 0. If that also yields none, for
		// example in an empty playlist, the method returns and leaves the current player
		// untouched.
		if (item == null)
		{
			playlist.setCurrentIndex(0);
			item = playlist.getCurrentItem();
		}
		if (item == null)
		{
			return;
		}
		// The old player is released first, so only one exists and prepared is false until the new
		// one reports ready.
		release();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// Asset paths are prefixed with the playlist folder when it is set: folder "music"
				// and url "a.mp3" open "music/a.mp3".
				String path = (folder != null && !"".equals(folder)) ? folder + "/" + item.url : item.url;
				// The descriptor is closed as soon as it has been handed to the player.
				try (AssetFileDescriptor fd = getAssets().openFd(path))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			}
			else
			{
				File cached = cachedFile(item);
				// A cached copy, when present, is played instead of the URL.
				player.setDataSource((cached != null) ? cached.getAbsolutePath() : item.url);
			}
			// The state becomes Preparing before prepareAsync, so onPrepared sees it and starts
			// playback.
			setState(PlaybackState.Preparing);
			setNowPlayingText(item.title);
			broadcaster.sendBroadcast(broadcast("com.obviZo.broadcast.TRACK_CHANGED"));
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// A data source that cannot be opened releases the player, sets Stopped and broadcasts
			// an error naming the track.
			fail(item);
		}
	}

	/** The cached copy of a remote track, when the cache holds its file. */
	static File cachedFile(AudioItem item)
	{
		// Every screen points the cache service at this one cache file.
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		// Only records marked downloaded count, and only if their file still exists.
		File file = (cache != null && cache.isCached(item.url)) ? new File(cache.getFilePath(item.url)) : null;
		return (file != null && file.exists()) ? file : null;
	}

	private void resume()
	{
		if (prepared && state == PlaybackState.Paused)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause()
	{
		if (prepared && state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		release();
		setState(PlaybackState.Stopped);
		// stopForeground(true) also removes the notification.
		stopForeground(true);
	}

	private void advance(Playlist.AdvanceReason reason)
	{
		// When next() refuses for the given reason, playback stops instead.
		if (playlist != null && playlist.next(reason))
		{
			play(playlist.getCurrentIndex());
		}
		else
		{
			stop();
		}
	}

	private void release()
	{
		prepared = false;
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void fail(AudioItem item)
	{
		release();
		setState(PlaybackState.Stopped);
		broadcastError(getString(R.string.error_unable_to_play, item.title));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		prepared = true;
		// A positive trackIndex is sought once and then reset to 0, so it applies only to the next
		// prepared track.
		if (trackIndex > 0)
		{
			mp.seekTo(trackIndex);
			trackIndex = 0;
		}
		if (autoPlay || state == PlaybackState.Preparing)
		{
			mp.start();
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A finished track advances with reason TRACK_ENDED.
		advance(Playlist.AdvanceReason.TRACK_ENDED);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (currentItem != null)
		{
			fail(currentItem);
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		Intent intent = broadcast("com.obviZo.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.obviZo.extra.NOW_PLAYING_TEXT", text);
		broadcaster.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			// The state is mirrored on the playlist, so whoever holds the playlist sees it too.
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("com.obviZo.broadcast.STATE_CHANGED");
		intent.putExtra("com.obviZo.extra.STATE", newState.name());
		intent.putExtra("com.obviZo.extra.PLAYER_TYPE", 0);
		broadcaster.sendBroadcast(intent);
		if (newState == PlaybackState.Playing)
		{
			// Each change to Playing calls startForeground again with a fresh notification that
			// shows the current text.
			startForeground(NOTIFICATION_ID, buildNotification());
		}
	}

	private Notification buildNotification()
	{
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating the same channel id again does
		// not add a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			manager.createNotificationChannel(new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(this, "audio_player")
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(nowPlayingText)
			.setOngoing(true)
			.build();
	}

	private void broadcastError(String message)
	{
		Intent intent = broadcast("com.obviZo.broadcast.ERROR");
		intent.putExtra("com.obviZo.extra.ERROR_MESSAGE", message);
		broadcaster.sendBroadcast(intent);
	}

	private static Intent broadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
}
