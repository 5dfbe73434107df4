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
 * IntentService that loads, expands and saves playlists and reports the results
 * through local broadcasts. The current status is also stored in the shared preferences.
 */
public class Audio287288_PlaylistManager extends IntentService {

    private static final String BROADCAST_ERROR =
            "com.obviZo.Audio287288.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.obviZo.Audio287288.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Fields marked volatile are written on the main thread (onStartCommand, onDestroy) and read
     * on the worker thread that runs onHandleIntent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder builder;
	/**
	 * This is static, so it outlives any one service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 *
	 * @param filename The name of the playlist file to load.
	 * @return The created Intent.
	 */
    static Intent createLoadIntent(Context ctx, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio287288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so playlists loaded through this
		// intent are never reported as stale. The one-day default applies only when the extra is
		// absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
    }

    // Actions
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    /**
     * Causes the current Playlist to be expanded using the string array resources
     * whose ids are specified in the Intent extras
     */
    protected static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    /**
     * Causes the Playlist in the file whose name is specified in the
     * com.obviZo.PlaylistManager.extra.FILENAME Intent extra to be loaded
     */
    protected static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    /**
     * Causes the current Playlist to be saved in the file whose name is specified in the
     * com.obviZo.PlaylistManager.extra.FILENAME Intent extra
      */
	protected static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    // Broadcast intent extras
    protected static final String EXTRA_FILENAME =
            "com.obviZo.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS =
            "com.obviZo.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID =
            "com.obviZo.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_STATUS =
            "com.obviZo.PlaylistManager.extra.STATUS";

	// Playlist Expanding extras
	/**
	 * Resource id for an array that defines the files to be played.
	 */
	private static final String EXTRA_FILES_RES_ID =
            "com.obviZo.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Resource id for an array that defines the track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
            "com.obviZo.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Resource id for an array that defines the track details.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.obviZo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Resource id for an array that defines the track types of the tracks.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.obviZo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.obviZo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is computed in int arithmetic: 86,400,000 fits below 2^31 before widening to long. A
     * limit of 25 days or more written the same way would overflow before widening.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 1 day

	public Audio287288_PlaylistManager() {
		super("Audio287288_PlaylistManager");
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                final long started = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader ends cancelled or failed without throwing, no status is set here.
				// The status stays at whatever the caller set, and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					boolean loadNew = true;
					if (maxAgeMillis > 0L) {
						// Playlist loaded OK
						// Check its age
						final long age = started - loader.timestamp;
						// A negative age means the file's timestamp is later than the load start.
						// That case is treated like an expired file, so no playlist is built.
						// Example with the one-day limit: a file written 25 hours ago gives an age
						// of 90,000,000 ms, which exceeds 86,400,000, so the status becomes STALE.
						if (age < 0L || age > maxAgeMillis) {
							loadNew = false;
						}
					}
					if (loadNew) {
						playlist = loader.create(this);
						// Playlist built OK
                        setStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					} else {
						// Playlist too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the {@link PlaylistStatus} stored in the
	 * {@link #getPrefix()}-specific preferences.
	 * @return Returns the {@link PlaylistStatus}, or {@link PlaylistStatus#UNKNOWN}
	 * (if the preference value has not yet been stored).
	 */
    static PlaylistStatus readStatus(ContextWrapper activity) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final String statusPrefid = "STATUS";
		// Get the app preferences
		SharedPreferences preferences = activity.getSharedPreferences(getPrefix().substring(0,
				getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(statusPrefid)) {
				final String status = preferences.getString(statusPrefid, PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name no longer matches a constant. Renaming or
				// removing a PlaylistStatus constant breaks reading a previously stored status.
				playlistStatus = PlaylistStatus.valueOf(status);
			}
		}
		return playlistStatus;
	}

	/**
	 * Get the prefix to avoid name space clashes between intents, results and extras
	 * @return The prefix string
	 */
	public static String getPrefix() {
		return "com.obviZo.Audio287288.PlaylistManager.";
	}

	/**
	 * Set the current Playlist.
	 * @param playlist The playlist to make current.
	 */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are rejected before any file access.
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
            setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy and CANCEL act on this save rather than
			// on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast reports the current status, so setStatus must be called before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the current Playlist.
     * @return The current Playlist, or null if there is none.
     */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Encapsulate the current status to make it easier to determine the type of the PlaylistManager's current activity.
	 * @return true if the current activity  is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Encapsulate the current status to make it easier to determine the type of the PlaylistManager's current activity.
	 * @return true if the current activity  is {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Encapsulate the current status to make it easier to determine the type of the PlaylistManager's current activity.
	 * @return true if the current activity  is {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = readStatus(ctx);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled while the status is SAVING, so that a save
		// already under way is left to complete.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// Ask the loader to stop.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isExpanding() || !builder.isFinished())) {
			// Ask the builder to stop.
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			// Action: load playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is validated, so observers may briefly see
				// it even for a rejected request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The builder checked here may be left over from an earlier EXPAND on this
					// instance.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (builder == null || !builder.isCancelled())) {
						if (playlist != null) {
							// Create an intent to return the result
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set it as the current playlist
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							// Create an intent to return the result
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			// Action: expand loaded playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist
                final Playlist sourcePlaylist = currentPlaylist;

                Playlist expandedPlaylist = null;
				String playlistId = null;
				if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
					// A missing id stays 0, and getStringArray then throws
					// Resources.NotFoundException. Callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =  intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables auto-save. A null filename with the flag set
					// still reaches savePlaylist, which reports ERROR_SAVING.
					final boolean autoSave = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
                    } else if (sourcePlaylist != null) {
						final Resources res = getResources();
                        if (res != null) {
                            // Expand playlist
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (builder != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Set up all the built playlist properties (other than the tracks)
                                // from the source playlist properties
                                builder.name = sourcePlaylist.name;
                                builder.baseUrl = sourcePlaylist.baseUrl;
                                builder.extraInfo = sourcePlaylist.extraInfo;
                                builder.flags = sourcePlaylist.flags;

                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
					if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the expanded playlist. currentPlaylist is
							// switched to the expanded one only afterwards.
							AudioService.notifyPlaylistExpanded(expandedPlaylist);
							// Create an intent to return the result
							if (expandedPlaylist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// This replaces the current playlist before broadcasting, so
								// receivers read the expanded version.
								currentPlaylist = expandedPlaylist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
	                        if (autoSave) {
	    	                    savePlaylist(expandedPlaylist, filename);
	                        }
						} else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
						    broadcastError(null, playlistId);
						}
					}
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            // Action: save current playlist
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on success and ERROR_SAVING on bad input.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			// Action: cancel expanding the playlist
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
                // Intents are queued for onHandleIntent one at a time on the worker thread, so a
                // CANCEL handled there would only run after the work it should stop. It is acted
                // on here, on the main thread instead. This flag is never reset, so every later
                // LOAD or EXPAND on this instance reports cancellation.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if (builder != null) {
					builder.cancel();
				}
                // Stopping the service leads to onDestroy, which also asks any running loader or
                // builder to stop.
                stopSelf();
	        }
		}
		// The CANCEL intent still passes to the superclass and so reaches onHandleIntent, where it
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}

    private void setStatus(PlaylistStatus status) {
        this.status = status;
		// Store the status in preferences
        storeStatus("STATUS", status);
	}

	private void storeStatus(String prefId, PlaylistStatus status) {
		// Get the app preferences
		SharedPreferences preferences = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(prefId, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows setStatus is sent.
				editor.commit();
			}
		}
	}

}
