/*
 * Background service that loads, expands and saves playlists one request at a time on
 * IntentService's worker thread, and reports results through local broadcasts. Callers send an
 * intent with a LOAD, EXPAND or SAVE action plus extras, and onHandleIntent dispatches on that
 * action. It sets a status that is both kept in a field and persisted in shared preferences, then
 * broadcasts success or an error carrying that status name. A CANCEL intent is intercepted in
 * onStartCommand on the main thread, where it marks the running loader or builder as cancelled.
 * The loaded or expanded playlist is held in a process-wide static field, which is also the source
 * that EXPAND and SAVE read.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271794_PlaylistManager extends IntentService
{
	static final String PREFIX = "com.obviZo.Audio271794.PlaylistManager.";

	static final String EXTRA_PACKAGE = "com.obviZo.";
	/**
	 * Extras use this prefix, which differs from the one for actions and broadcasts, so receivers
	 * must use these constants rather than build names from PREFIX.
	 */
	static final String EXTRA_PREFIX = EXTRA_PACKAGE + "PlaylistManager"+ ".";

	private static final String ACTION_PREFIX = PREFIX + "action.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Status is persisted here so isLoading, isExpanding and isSaving can answer from any context,
	 * even when no instance of the service exists.
	 */
	private static final String PREFERENCES_FILENAME = "com.obviZo.Audio271794.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	/**
	 * Set by the loaded and expanded broadcasts and by setCurrentPlaylist; EXPAND and SAVE take
	 * their input from it.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each expand request so that cancel and onDestroy reach the one in progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;


	/**
	 * Replaced by each load and each save, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;

	public static String getActionPrefix()
	{
		return PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Falls back to UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException for a
	 * string that is not a constant name, and saveStatus always writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
			PREFERENCES_FILENAME, 0);

		if (prefs != null)
		{
			if (prefs.contains(PREFERENCE_STATUS))
			{
				status = PlaylistStatus.valueOf(
					prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any existing file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio271794_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	public Audio271794_PlaylistManager()
	{
		super("Audio271794_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left running. Otherwise a loader that is still
		// loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isExpanding() || !expander.isFinished())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because onHandleIntent only runs after the current request ends, while this
		// path reaches the running loader and builder directly. The intent still goes to super and
		// is queued, but onHandleIntent has no branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation is checked after loading returns, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// The not-loaded broadcast carries whatever status loadPlaylist left, such as
					// STALE or NOT_FOUND, or LOADING after a failed or cancelled load.
					if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					} else
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied to a local so that this request works on one playlist even if the static
				// field changes meanwhile.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					String currentId = playlist.id;

					// All four array resource ids must be supplied; an absent extra reads as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both a non-empty filename and the flag extra. A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename);

					saveAfterExpanding = saveAfterExpanding ? intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist newPlaylist = null;

					// Only the cancel flag is checked before building; a builder cancelled during
					// addTracks is caught after the build.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expanded playlist keeps the original id, name, base URL, extra
							// info, base name and flags; its tracks are those added from the four
							// arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.baseUrl = playlist.baseUrl;
								expander.extraInfo = playlist.extraInfo;
								expander.baseName = playlist.baseName;
								expander.flags = playlist.flags;
								newPlaylist = expander.addTracks(files, titles, descriptions,
									trackTypes).build();
							}
						}
					}

					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
						return;
					}

					if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist. The broadcast then makes it
						// current.
						AudioService.notifyPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(playlist, newPlaylist);

						// Runs after the expanded broadcast, so listeners hear of the expansion
						// before the save starts; the save then sends its own saved or error
						// broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, and it reports ERROR_SAVING if no playlist is
				// current or no filename was given.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled or failed load leaves playlist null and the status at LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: now 10,000 and a file timestamp of 4,000 give an age of 6,000. With
					// a max age of 5,000 the file is stale; with 0 the check is skipped.
					final long age = now - loader.timestamp;
					// a playlist file with a time in the future or older
					// than the maximum age is considered 'stale'
					if (maxAgeMilliseconds > 0L &&
						!(age >= 0L && age <= maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.create(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast in
						// onHandleIntent makes it current.
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so this clause must stay
				// ahead of the general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null ||
			filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

			return; // cannot save
		}

		setStatus(PlaylistStatus.SAVING);

		// This shares the loader field with loading, so cancel and onDestroy act on this saver
		// during a save.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null)
		{
			return;
		}
		else
		{
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only after an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field is what the broadcasts read; the persisted copy serves the static status
		// queries.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending so that receivers calling getCurrentPlaylist see the new playlist.
		currentPlaylist = playlist;

		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist playlist, Playlist newPlaylist)
	{
		if (newPlaylist != null)
		{
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);

			// As with loading, the static field is updated before the broadcast goes out.
			currentPlaylist = newPlaylist;

			i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
			broadcastManager.sendBroadcast(i);
		}
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status set just before, so every caller must call setStatus before this.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
			PREFERENCES_FILENAME, 0);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}
}
