/*
 * Runs playlist load, expand, save and cancel requests one at a time on an IntentService worker
 * thread, chosen by action strings built from getPrefix(). Each request moves a status through
 * setStatus, which updates the instance field and also stores it in shared preferences. Because of
 * that, the static isLoading, isBusy and isExpanding queries can read progress from any component
 * without a service reference. Results go out as local broadcasts carrying the filename, playlist
 * ID or status name. A successfully loaded or expanded playlist becomes the static
 * currentPlaylist, which expansion uses as its template and saving writes out. Cancellation
 * arrives through onStartCommand on the main thread and reaches the worker through volatile
 * fields.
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

/**
 * PlaylistManager is an Android service that provides a repository for playlist editing code (loading, generating, and saving).
 */
public class Audio272153_PlaylistManager
extends IntentService
{
	/**
	 * Static, so it outlives any one service instance; set on a successful load or expand, and
	 * read by EXPAND, SAVE and other components through the static accessors.
	 */
	static private Playlist currentPlaylist;

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * send its name, so it must be set before they are called.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread cancel these while the
	 * worker thread may be using them.
	 */
	volatile private Playlist.PlaylistBuilder expander;
	volatile private Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent and never reset, so once set, every later LOAD and EXPAND on
	 * this instance reports cancellation.
	 */
	volatile private boolean cancelled;

	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio272153_PlaylistManager()
	{
		super("Audio272153_PlaylistManager"); // for debugging
	}

	/**
	 * Builds an explicit LOAD intent for this service; sending 0 overrides the one-day default
	 * that onHandleIntent uses when the max-age extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getPrefix() + "action.LOAD",
								   null,
								   context,
								   Audio272153_PlaylistManager.class);
		intent.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);

		// a max age of 0 disables the staleness check when loading
		long maxAgeMillis = 0L;
		intent.putExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		return intent;
	}

	/**
	 * Returns null when the loader was cancelled or failed, or when the file was stale, missing or
	 * unreadable; only the fresh path builds a playlist and notifies AudioService.
	 */
	private Playlist loadPlaylist2(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);

				// in case loadPlaylist2 has been cancelled early
				if (loader.isCancelled() || loader.hasFailed())
				{
					return playlist;
				}

				// Age of the saved data when loading began. For example, a timestamp two days
				// before the start gives 172800000 ms, which exceeds the one-day default of
				// 86400000 and marks it STALE. A negative age, meaning a timestamp after the
				// start, is also treated as stale.
				long elapsedMillis = startMillis - loader.timestamp;
				if (maxAgeMillis > 0L && (elapsedMillis < 0L || elapsedMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE); // warning: abort!
				}
				else
				{
					playlist = loader.create(this);
					setStatus(PlaylistStatus.FRESH); // OK
					AudioService.notifyPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Must be caught before IOException because FileNotFoundException is a subclass; a
				// missing file reports NOT_FOUND without printing a stack trace.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		String key = "com.obviZo.Audio272153.PlaylistManager";
		SharedPreferences prefs = context.getSharedPreferences(key, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Prefixes actions and broadcasts only; extra keys use the shorter
	 * "com.obviZo.PlaylistManager.extra." form.
	 */
	public static String getPrefix()
	{
		return "com.obviZo.Audio272153.PlaylistManager" + ".";
	}

	/**
	 * Replaces the playlist that EXPAND uses as its template and SAVE writes out.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
		return;
	}

	/**
	 * Every path that misses the successful return ends in ERROR_SAVING and an error broadcast
	 * carrying the filename: a null playlist, a null or empty filename, or an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onStartCommand and onDestroy can mark this save's
			// loader cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename); // success
					return;
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the field first, then persists with a synchronous commit, so the static readers see the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
		return;
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.obviZo.Audio272153.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(getPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status setStatus last stored, so callers set the error status before
		// calling this.
		i.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			i.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
		return;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Unlike isLoading, a plain LOADING status does not count as busy; EXPANDING counts for both.
	 */
	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		return;
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish, so the loader is only marked cancelled when not
		// saving; the expander is cancelled whenever it has not finished.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null)
		{
			if (expander.isExpanding() || !expander.isFinished())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
		return;
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time; CANCEL does its work in
	 * onStartCommand, so nothing is needed for it here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent != null)
		{
			String action = intent.getAction();
			if ((getPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra("com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS",
														86400000L); // one day
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A CANCEL can arrive on the main thread while loading runs, so the result is
				// checked against all three cancel signals before it is published.
				playlist = loadPlaylist2(filename, maxAgeMillis);

				// in case service has been cancelled
				if (cancelled ||
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Makes the loaded playlist the template for later EXPAND and SAVE
						// requests.
						currentPlaylist = playlist;
						i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}
				}
				else
				{
					Intent i = new Intent();
					i.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist2 left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers can tell why no playlist arrived.
					i.putExtra("com.obviZo.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.obviZo.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Only the template's ID, name, base URL, extra info, base name and flags carry
				// into the result; its tracks come from the four resource arrays.
				Playlist midPlaylist = currentPlaylist; // use current playlist as template for expansion
				if (midPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String midPlaylistId = midPlaylist.id;

				// Each extra must name a string-array resource; the four arrays are handed to
				// addTracks together.
				int fileNames = intent.getIntExtra("com.obviZo.PlaylistManager.extra.FILES_RES_ID", 0);
				int titles = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptions = intent.getIntExtra("com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypes = intent.getIntExtra("com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off even if the flag is set; a null one does not,
				// and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false
						: intent.getBooleanExtra("com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												 false));

				// in case service has been cancelled
				if (cancelled)
				{
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, midPlaylist.id);
					return;
				}
				else if (midPlaylist == null)
				{
					playlist = null; // error
				}
				else
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in the shared field so a CANCEL on the main thread can call
						// cancel() on it while tracks are added.
						expander = new Playlist.PlaylistBuilder(midPlaylist.id, midPlaylist.name);

						if (expander != null)
						{
							String [] fileNamesArray = resources.getStringArray(fileNames);
							String [] titlesArray = resources.getStringArray(titles);
							String [] descriptionsArray = resources.getStringArray(descriptions);
							String [] trackTypesArray = resources.getStringArray(trackTypes);

							expander.baseUrl = midPlaylist.baseUrl;
							expander.extraInfo = midPlaylist.extraInfo;
							expander.baseName = midPlaylist.baseName;
							expander.flags = midPlaylist.flags;

							playlist = expander.addTracks(fileNamesArray, titlesArray,
												  descriptionsArray, trackTypesArray).build();
						}
						else
						{
							playlist = null; // error
						}
					}
					else
					{
						playlist = null; // error
					}
				}

				// in case service has been cancelled
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, midPlaylistId);
					return;
				}

				if (playlist != null)
				{
					// Set before the optional save, which then moves the status on to SAVED or
					// ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					// Passes the expanded playlist.
					AudioService.notifyPlaylistExpanded(playlist);

					if (playlist != null)
					{
						Intent i = new Intent();
						i.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra("com.obviZo.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(i);
					}

					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, midPlaylistId);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist or
				// the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.obviZo.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ((getPrefix() + "action.CANCEL").equals(action))
			{
				// nothing to be done here
			}
		}

		return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once rather
	 * than waiting behind the running request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel
				}
				if (expander != null)
				{
					expander.cancel(); // cancel
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, still goes to the IntentService queue.
		return super.onStartCommand(intent, flags, startId);
	}
}
