/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI and tied to a named cache
 * file, and drives separate services that download files and load, save or update that cache file.
 * Callers bind to the service or send it action intents. download starts FileDownloader with a
 * target path taken from the current map, marks the URI pending and keeps a foreground
 * notification up while any download is open. Results come back as local broadcasts to four inner
 * receivers, which update the map, clear pending entries, drop the foreground state when the open
 * count reaches zero and rebroadcast AudioCache events. A static registry of maps keyed by cache
 * file name is filled before each save and read back when a load finishes; saves are skipped
 * unless lastChangedTime is later than lastSavedTime or the save is forced.
 */
package com.obviZo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AdViewHolder
{
	/**
	 * Returned from every onStartCommand; with START_NOT_STICKY the system does not recreate the
	 * service after its process is killed unless intents are still waiting to be delivered.
	 */
	private static final int	START_OPTION = Service.START_NOT_STICKY;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Static and created on first registration, so maps registered here outlive a single service
	 * instance. Keys are cache file names.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;
	/**
	 * Name of the save in flight, "" when none. A second save of the same name is dropped, and
	 * only results for this name are acted on.
	 */
	private String savingFileName;
	/**
	 * Name of the normal load in flight, "" when none; loadFile ignores a repeat request for this
	 * name.
	 */
	private String loadingFileName;
	/**
	 * Cache file that the map in cache belongs to; "" until setCurrentFile picks one.
	 */
	private String currentFileName = "";
	/**
	 * A load to start once the current save ends; each saver result starts it and resets it to "".
	 */
	private String pendingLoadFileName = "";
	/**
	 * Stamped when SAVED arrives for savingFileName; hasUnsavedChanges compares it with
	 * lastChangedTime.
	 */
	private long lastSavedTime;
	private long lastChangedTime;

	private NotificationCompat.Builder	notificationBuilder;
	private NotificationManager			notificationManager;
	/**
	 * Count of download calls not yet finished. showForegroundNotification adds one and
	 * finishDownload takes one off; the foreground notification is removed when it gets back to
	 * zero.
	 */
	private int							activeDownloads;
	/**
	 * URIs handed to FileDownloader whose result has not arrived yet; set back to null rather than
	 * left empty once the last one is removed.
	 */
	private Set<String>					pendingDownloads;
	private AdViewHolder.StatusCallback listener;

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * Installed on every map this service takes over, so a deletion done by the map is reported as
	 * a DELETED broadcast or, on failure, as an ERROR broadcast with a message.
	 */
	private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onDelete(String fromUri, String fileName, boolean result)
		{
			if (result) {
				broadcastDeleted(fromUri, fileName);
			} else {
				// Can't delete file
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileName));
			}
		}
	};
	/**
	 * Field initializers run in textual order, so deleteCallback above is already set when this
	 * map is built; moving this line above it would pass null.
	 */
	private AudioCacheMap         cache                = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * Attached to whichever map is current. Each status change stamps lastChangedTime, which makes
	 * the next saveIfChanged write the file, then rebroadcasts the change and forwards it to
	 * listener if one is set.
	 */
	private final AdViewHolder.StatusCallback statusCallback = new AdViewHolder.StatusCallback() {
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangedTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	/**
	 * Starts AudioCacheUpdater to record a finished download in a cache file other than the
	 * current one. All three strings must be non-empty or nothing starts. The extras of attrs are
	 * copied first, so the three keys written after them overwrite any values of the same name.
	 */
	private void startUpdater(String audioCacheFileName, String key, String path, Intent attrs)
	{
		if (audioCacheFileName != null && !audioCacheFileName.isEmpty()
			&& key != null && !key.isEmpty()
			&& path != null && !path.isEmpty()
			) {
			Context context = getApplicationContext();
			Intent updaterIntent = new Intent("com.obviZo.AudioCacheUpdater.action.SET_DOWNLOADED", null, context, AudioCacheUpdater.class);
			if (attrs != null) {
				updaterIntent.putExtras(attrs.getExtras());
			}
			updaterIntent.putExtra("com.obviZo.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
			updaterIntent.putExtra("com.obviZo.extra.KEY", key);
			updaterIntent.putExtra("com.obviZo.extra.PATH", path);
			// ContextCompat calls startForegroundService on Android 8 and later and plain
			// startService on older versions.
			ContextCompat.startForegroundService(this, updaterIntent);
		}
	}

	/**
	 * A null map removes the entry for filename; a null or empty filename is ignored. Example:
	 * registerCache("a", m) then registerCache("a", null) leaves no entry for "a".
	 */
	public static void registerCache(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0) {
			if (cacheRegistry == null) {
				cacheRegistry = new ConcurrentHashMap<>();
			}
			if (cacheRegistry != null) {
				if (map != null) {
					cacheRegistry.put(filename, map);
				} else {
					cacheRegistry.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, for a name never registered, and before the registry
	 * has been created.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0 && cacheRegistry != null) {
			map = (AudioCacheMap) cacheRegistry.get(filename);
		}
		return map;
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' if there is no '/'. Example:
	 * "dir/sub/track.mp3" gives "track.mp3", "track.mp3" is returned unchanged and null gives "".
	 * Used as the notification text.
	 */
	private static String getFileName(String path)
	{
		String fpath = path;
		if (path == null) {
			fpath = "";
		} else {
			int i = path.lastIndexOf('/');
			if (i < 0) {
				i = path.lastIndexOf('\\');
			}
			if (i >= 0) {
				fpath = path.substring(i + 1);
			}
		}
		return fpath;
	}


	/**
	 * Stores a per-file flag in the private preferences "AudioCacheService" under "notfound_" plus
	 * the name; apply writes it in the background. mergeAndDelete reads it to skip files already
	 * merged or found missing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * False for a null or empty name and for any name never marked.
	 */
	private static boolean isNotFound(Context context, String filename)
	{
		boolean result = false;

		if (filename != null && filename.length() > 0) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (settings != null) {
				result = settings.getBoolean("notfound_"+filename, false);
			}
		}
		return result;
	}

	/**
	 * Skipped when the same file is already loading, so repeated requests do not start duplicate
	 * loads. The result comes back to AudioCacheLoaderReceiver, which clears loadingFileName.
	 */
	final void loadFile(String filename)
	{
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obviZo.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingLoadFileName)) {
				pendingLoadFileName = "";
			}
		}
	}


	private void saveCacheFile(String filename)
	{
		startSave(filename, cache);
	}

	/**
	 * Registers the map under filename before starting the saver so it is in the registry by that
	 * name. Starting a save for a different name replaces savingFileName, so only the latest
	 * save's result broadcast is acted on.
	 */
	private void startSave(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFileName)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCache(filename, map);
				intent.putExtra("com.obviZo.extra.FILENAME", filename);
				savingFileName = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Registers here as well because startSave skips registration when the same file is already
	 * being saved; the registry then still holds the latest map.
	 */
	private void saveCurrentCache()
	{
		registerCache(currentFileName, cache);
		saveCacheFile(currentFileName);
	}

	/**
	 * Runs when a merge-and-delete load reports LOADED. Takes the map the load registered under
	 * filename, adds the current entries into it, makes it the current map under currentFileName,
	 * deletes the stored file in the background, marks the name as not found and drops its
	 * registry entry. Returns false, changing nothing, when filename is empty, is the current file
	 * or has no registered map.
	 */
	private boolean mergeCacheFile(String filename)
	{
		boolean result = false;
		// Merge cache from file into current cache and delete the cache from storage.

		if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
			AudioCacheMap map = getCache(filename);
			if (map != null) {
				// Add in any existing entries
				if (map != null) {
					map.deleteCallback = deleteCallback;
					map.statusCallback = statusCallback;
					// The identity check keeps a map from being merged into itself when the
					// registry already holds the current map under that name.
					if (map != cache && cache != null) {
						map.merge(cache);
					}
					cache = map;

					registerCache(currentFileName, cache);
				}

				// getFileStreamPath resolves the name inside the app's private files directory.
				// The delete result is ignored because the name is marked as not found below
				// either way.
				final File cacheFile = getFileStreamPath(filename);
				final String path = cacheFile.getAbsolutePath();
				if (cacheFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onResult(boolean result)
						{
						}
					}).execute(path);
				}
				markNotFound(this, filename);
				if (filename != null && filename.length() > 0) {
					if (cacheRegistry != null) {
						cacheRegistry.remove(filename);
					}
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Called when the last download finishes and from onDestroy, so the map is only written after
	 * something changed it.
	 */
	private void saveIfChanged()
	{
		// Save if it has changed
		if (hasUnsavedChanges()) {
			final long now = System.currentTimeMillis();
			startSave(currentFileName, cache);
		}
	}

	/**
	 * Strictly later, so a change at 1000 ms followed by a SAVED stamp at 1200 ms gives false,
	 * while a change at 1300 ms gives true.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangedTime > lastSavedTime;
	}

	private void switchCache(final String filename, boolean saveIfChanged)
	{
		// Load the cache for the file. If none already, then create it
		AudioCacheMap map = AudioCacheService.getCache(filename);
		// With no registered map, an empty cache is installed (or the current one kept when
		// saveIfChanged is true) and registered at once so callers
		// can keep working while the file loads. When LOADED arrives, switchCache runs again with
		// saveIfChanged true. If a different map is registered by then, entries gathered in the
		// meantime are merged into it.
		if (map == null) {
			// Example: setCurrentFile passes true when there was no current file, so the existing
			// map and its entries are kept and registered under the new name instead of a fresh
			// one.
			if (!saveIfChanged || cache == null) {
				cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			}
			cache.statusCallback = statusCallback;
			registerCache(filename, cache);
			loadFile(filename);
		} else {
			// There exists a cache
			map.deleteCallback = deleteCallback;
			map.statusCallback = statusCallback;
			if (saveIfChanged && cache != null && map != null && map != cache) {
				map.merge(cache);
			}
			cache = map;
		}
		// Set on both paths, so the LOADED receiver can test whether a finished load is still the
		// current file.
		currentFileName = filename;
	}

	/**
	 * filename must not be null, since length() is called on it. With a current file "a",
	 * switching to "b" starts a save of "a" without waiting, then installs b's registered map, or
	 * a fresh map while b loads. Repeating the current name returns at once. cache is null only
	 * after onDestroy, and then the switch is made with nothing saved.
	 */
	public final void setCurrentFile(String filename)
	{
		if (filename.length() > 0) {
			if (cache == null) {
				// First time after being created
			} else {
				if (filename.equals(currentFileName)) {
					// No change
					return;
				} else {
					if (currentFileName == null || currentFileName.length() <= 0) {
						// There is no current file. Just switch to the new one, but retain the existing cache
						switchCache(filename, true);
						return;
					} else {
						// Cache is changing.
						// Save the existing cache, but do not wait for it
						saveCurrentCache();
					}
				}
			}
			switchCache(filename, false);
		}
	}

	/**
	 * Creates the set on first use; adding a URI that is already pending has no effect.
	 */
	private void markPending(String fromUri)
	{
		Set<String> pending = pendingDownloads;
		if (pending == null) {
			pending = new ArraySet<>();
			pendingDownloads = pending;
		}
		pending.add(fromUri);
	}

	/**
	 * Resets the set to null when it empties, matching the null checks in isPending and
	 * markPending.
	 */
	private void removePendingDownload(String fromUri)
	{
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(String fromUri)
	{
		boolean result = false;

		if (pendingDownloads != null && fromUri != null) {
			result = pendingDownloads.contains(fromUri);
		}
		return result;
	}

	/**
	 * This and the setters below pass straight to the current map and do nothing once onDestroy
	 * has cleared it.
	 */
	public final void setStatus(String fromUri, CacheItem.CacheState status)
	{
		if (cache != null) {
			cache.setStatus(fromUri, status);
		}
	}

	public final void setFlag(String fromUri, boolean flag)
	{
		if (cache != null) {
			cache.setDownloaded(fromUri, flag);
		}
	}

	/**
	 * Changes only the progress, while setProgress below sets progress and status together.
	 */
	public final void setProgress2(String fromUri, int progress)
	{
		if (cache != null) {
			cache.setProgress(fromUri, progress);
		}
	}

	public final void setProgress(String fromUri, int progress, CacheItem.CacheState status)
	{
		if (cache != null) {
			cache.setProgressAndStatus(fromUri, progress, status);
		}
	}

	/**
	 * Falls back to CacheItem.empty() when there is no map, so callers get an item rather than
	 * null.
	 */
	public final CacheItem getItem(String fromUri)
	{
		CacheItem result = CacheItem.empty();
		if (cache != null) {
			result = cache.getItem(fromUri);
		}
		return result;
	}

	public final String getFilePath(String fromUri)
	{
		String result = "";
		if (cache != null) {
			result = cache.getFilePath(fromUri);
		}
		return result;
	}

	public final String getCacheFileName(String fromUri)
	{
		String result = "";
		if (cache != null) {
			result = cache.getFileName(fromUri);
		}
		return result;
	}

	/**
	 * Answers from contains, while isInCache uses isCached; they are separate queries on the map.
	 */
	public final boolean isDownloaded(String fromUri)
	{
		boolean result = false;

		if (cache != null) {
			result = cache.contains(fromUri);
		}
		return result;
	}

	public final boolean isInCache(String fromUri)
	{
		boolean result = false;

		if (cache != null) {
			result = cache.isCached(fromUri);
		}
		return result;
	}

	/**
	 * Acts only with a network connection, a non-empty URI and a map entry for it, and then
	 * returns true at once even though the file deletion finishes later. The outcome is reported
	 * through DELETED or ERROR broadcasts. If the entry has no path, true is still returned and
	 * the map is left unchanged.
	 */
	public final boolean deleteCached(final String fromUri)
	{
		boolean result = false;
		if (cache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected()
			&& cache.isCached(fromUri)) {
			result = true;
			// In the cache map, but maybe it isn't actually there
			final String path = cache.getFilePath(fromUri);
			if (path != null && path.length() > 0) {
				final File file = new File(path);
				if (file.exists()) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
						@Override
						public void onResult(boolean result)
						{
							if (result) {
								// The map is updated only after the file is gone, so a failed
								// delete leaves the entry marked as downloaded.
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, path);
							} else {
								// Unable to delete
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					// Was in the cache but not actually downloaded
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
		}
		return result;
	}

	/**
	 * Same as download with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean downloadIfAbsent(String fromUri)
	{
		return download(fromUri, false, false, null);
	}

	/**
	 * An already pending URI returns true without touching the notification or the counter.
	 * Otherwise the counter is raised first, and each path that does not hand the work to
	 * FileDownloader calls finishDownload to lower it again. Returns true when the file is already
	 * on disk or the request was sent, and false with no map, an empty URI or no network.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean runAfterDownload, PendingIntent autoPlayIntent)
	{
		boolean result = false;
		if (isPending(fromUri)) {
			return true;
		}
		String toFileName;
		final NotificationCompat.Builder builder = getNotificationBuilder();
		showForegroundNotification(builder.setContentText("").build());
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			// Check if it is already in the cache
			final Intent intent;
			// A map entry alone is not enough; the file must also exist on disk, or it is
			// downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
				// It is in the map
				toFileName = cache.getFilePath(fromUri);
				File fileToLoad = new File(toFileName);
				if (fileToLoad.exists()) {
					// It is actually on the file system
					result = true;
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toFileName);
					finishDownload();
					return result;
				}
			}
			if (!NetworkState.isConnected()) {
				// Cannot do this now
				result = false;
			} else {
				// Not in the cache, or is in the cache, but doesn't actually exist on the file system
				result = true;

				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				// The directory is created so the downloader can write into it; the mkdirs result
				// is ignored because an existing directory is fine.
				File toPath = new File(cache.getDirectory());
				toPath.mkdirs();

				// The path sent as TO_PATH is read back from the map after setFileName, so the
				// downloader writes exactly where the map points.
				toFileName = cache.createFileName(fromUri);
				cache.setFileName(fromUri, toFileName);
				intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
				intent.putExtra("com.obviZo.extra.TO_PATH", cache.getFilePath(fromUri));
				intent.putExtra("com.obviZo.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.obviZo.extra.AUTOPLAY", runAfterDownload);
				// Records which cache file was current when the request was made;
				// FileDownloaderReceiver compares it with currentFileName to decide whether the
				// result belongs to the current map or goes to AudioCacheUpdater.
				intent.putExtra("com.obviZo.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.obviZo.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoPlayIntent != null) {
					intent.putExtra("com.obviZo.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The overwrite argument only decides whether an existing cached file is reused
				// above; the downloader is always sent false.
				intent.putExtra("com.obviZo.extra.OVERWRITE", false);
				ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.obviZo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				startService(intent);
				markPending(fromUri);
			}
		}
		if (!result) {
			finishDownload();
		}
		return result;
	}

	/**
	 * Sends a cancel only while the item is QUEUED or DOWNLOADING. The map status and the
	 * open-download count change when the downloader's CANCELLED broadcast arrives, not here.
	 */
	public final void cancelDownload(String fromUri)
	{
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			final CacheItem.CacheState status = cache.getStatus(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Context context = getApplicationContext();
				Intent intent = new Intent("com.obviZo.FileDownloader.action.CANCEL", null, context, FileDownloader.class);
				intent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
				intent.putExtra("com.obviZo.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.obviZo.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Every broadcast below goes through the local broadcast manager with the default category, so
	 * only receivers in this app whose filters include that category get them.
	 */
	final void broadcastErrorMessage(final String fromUri, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.obviZo.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no message, for failures not tied to one URI.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChange(final String fromUri, final CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum constant's name string rather than the enum itself.
		intent.putExtra("com.obviZo.extra.STATUS", status.name());
		intent.putExtra("com.obviZo.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String fromUri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.obviZo.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.obviZo.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
		intent.putExtra("com.obviZo.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.obviZo.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.obviZo.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader for filename with MERGE_AND_DELETE set; its LOADED broadcast then reaches
	 * mergeCacheFile. filename must not be null. Unlike loadFile it does not set loadingFileName,
	 * so a normal load is not blocked by it.
	 */
	public final void mergeAndDelete(String filename)
	{
		// Skip the file currently in use and files already known to be missing
		boolean ok = true;
		if (filename.length() <= 0) {
			ok = false;
		} else if (isNotFound(this, filename)) {
			ok = false;
		} else if (filename.equals(currentFileName)) {
			ok = false;
		}
		if (ok) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.obviZo.extra.FILENAME", filename);
			intent.putExtra("com.obviZo.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get a binder constructed with this service, so they can call its public
		// methods directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Android 8 and later needs the "audio_cache" channel to exist before the download
		// notification can be shown; it is low importance, hidden on the lock screen and without
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A fresh map replaces a missing one or the shared EMPTY instance, so later setters never
		// write into EMPTY.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		cache.statusCallback = statusCallback;

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obviZo.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.obviZo.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.obviZo.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.obviZo.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.obviZo.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obviZo.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.obviZo.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.obviZo.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in flight.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obviZo.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.obviZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.obviZo.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.obviZo.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				// Starts with no load in flight.
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obviZo.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.obviZo.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.obviZo.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are removed first, so the save started by saveIfChanged finishes without this
	 * instance handling its result. The callbacks are then cleared because the map may still sit
	 * in the static registry and must not call back into a destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();
		if (cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent's action; the intent and its action must not be null. START and
	 * SET_ITEM do nothing beyond starting the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if (action.equals("com.obviZo.AudioCache.action.START")) {

		} else if (action.equals("com.obviZo.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
			// With no FILENAME extra and no current file, filename stays empty and the save or
			// load that follows does nothing.
			if (filename == null || filename.length() == 0) {
				// Just in case it was forgotten
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			// Defaults to false, so a SAVE_CACHE intent without the extra always saves.
			boolean onlyIfChanged = intent.getBooleanExtra("com.obviZo.extra.ONLY_IF_CHANGED", false);
			boolean save;
			if (onlyIfChanged) {
				save = hasUnsavedChanges();
			} else {
				// Don't care if it has changes or not.
				// Just make sure it is saved
				save = true;
			}
			if (save) {
				saveCacheFile(filename);
			}
		} else if (action.equals("com.obviZo.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// Just in case it was forgotten
				if (currentFileName != null && currentFileName.length() > 0) {
					filename = currentFileName;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.obviZo.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.obviZo.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.obviZo.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra("com.obviZo.extra.AUTOPLAY", false);
			final PendingIntent pendingIntent = intent.getParcelableExtra("com.obviZo.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoPlay, pendingIntent);
		} else if (action.equals("com.obviZo.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return START_OPTION;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	public final String getCacheDirectory()
	{
		String result = "";
		if (cache != null) {
			result = cache.getDirectory();
		}
		return result;
	}

	/**
	 * Uses one notification id, so each call replaces the same notification rather than adding
	 * another.
	 */
	private void showForegroundNotification(Notification notification)
	{
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamped at zero so an extra call cannot push the count negative. Example: with two downloads
	 * open, the first call leaves 1 and keeps the notification; the second reaches 0, saves if
	 * changed and removes the notification.
	 */
	private void finishDownload()
	{
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Built once and reused, so values set on it persist: the progress from the last PROGRESS
	 * broadcast stays on the builder, while download resets only the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Acts only on results for savingFileName, so results of replaced saves are ignored. Every
	 * outcome clears savingFileName and starts any pending load; only SAVED stamps lastSavedTime.
	 */
	public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.obviZo.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					lastSavedTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.obviZo.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.obviZo.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.obviZo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			} else if ("com.obviZo.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
						loadFile(pendingLoadFileName);
						pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A LOADED with the merge flag goes to mergeCacheFile; otherwise it is applied only if the
	 * file is still current, and switchCache with true installs the map the load registered and
	 * merges entries collected while it loaded. Loader failures during a merge raise no error
	 * broadcast.
	 */
	public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.obviZo.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					boolean mergeAndDelete = intent.getBooleanExtra("com.obviZo.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						// Done. Now broadcast.
						boolean ok = mergeCacheFile(filename);
						if (ok) {
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFileName)) {
						// Only if it is still the one to load
						switchCache(filename, true);
						if (filename.equals(pendingLoadFileName)) {
							pendingLoadFileName = "";
						}
						lastChangedTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.obviZo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.obviZo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obviZo.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Marks the file so later mergeAndDelete calls skip it.
					markNotFound(AudioCacheService.this, filename);
				} else if (filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.obviZo.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.obviZo.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Results are handled if the request was made under the current cache file or the URI is in
	 * the current map. A DOWNLOADED for another cache file also goes to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String audioCacheFileName = intent.getStringExtra("com.obviZo.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentAudioCache = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

			if ("com.obviZo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentAudioCache || cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.obviZo.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						markPending(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.obviZo.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.obviZo.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.obviZo.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			} else if ("com.obviZo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentAudioCache || cache.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.obviZo.extra.TO_PATH");
						// When the updater is started below, it sends autoplay and the downloaded broadcast.
						final boolean updaterReports = !forCurrentAudioCache && audioCacheFileName != null
							&& audioCacheFileName.length() > 0 && toPath != null && toPath.length() > 0;
						cache.setDownloaded(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						boolean autoPlay = intent.getBooleanExtra("com.obviZo.extra.AUTOPLAY", false);
						if (autoPlay && !updaterReports) {
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.obviZo.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before removePendingDownload, which would make isPending false.
						final boolean wasPending = forCurrentAudioCache || isPending(fromUri);
						removePendingDownload(fromUri);
						if (!updaterReports) {
							broadcastDownloaded(fromUri, toPath);
						}
						if (wasPending) {
							finishDownload();
						}
					}
					// Runs even when the URI is not in the current map, so the other cache file is
					// updated in any case.
					if (!forCurrentAudioCache) {
						// Report what happened while this wasn't the current file
						final String toPath = intent.getStringExtra("com.obviZo.extra.TO_PATH");
						startUpdater(audioCacheFileName,
							fromUri,
							toPath,
							intent
						);
					}
				}
			} else if ("com.obviZo.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentAudioCache || cache.contains(fromUri)) {
						// Byte counts are cast to int for the notification bar. Example: 1,250,000
						// of 5,000,000 bytes fills a quarter of it.
						final long progress = intent.getLongExtra("com.obviZo.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.obviZo.extra.TOTAL_BYTES", 0);
						String contentText = "";
						final String path = intent.getStringExtra("com.obviZo.extra.TO_PATH");
						if (path != null) {
							contentText = getFileName(path);
						}

						final Notification notification = getNotificationBuilder().setContentText(contentText)
							.setProgress((int) total, (int) progress, false)
							.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.obviZo.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentAudioCache || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// The count is lowered only for downloads this instance opened, so it
						// stays matched to the increments in download.
						if (forCurrentAudioCache || isPending(fromUri)) {
							removePendingDownload(fromUri);
							finishDownload();
						}
					}
				}
			} else if ("com.obviZo.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (forCurrentAudioCache || cache.contains(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						final String message = intent.getStringExtra("com.obviZo.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}
						if (forCurrentAudioCache || isPending(fromUri)) {
							removePendingDownload(fromUri);
							finishDownload();
						}
					}
				}
			}
		}
	}

	/**
	 * KEY holds the source URI that startUpdater sent. SAVED fires any autoplay intent and always
	 * broadcasts DOWNLOADED; each outcome also releases the open-download count when the URI is
	 * still pending.
	 */
	public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("com.obviZo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.obviZo.extra.KEY");
				if (key != null && key.length() > 0) {
					final String toPath = intent.getStringExtra("com.obviZo.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.obviZo.extra.AUTOPLAY", false);
					if (autoPlay) {
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.obviZo.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					final boolean wasPending = isPending(key);
					if (wasPending) {
						removePendingDownload(key);
						broadcastDownloaded(key, toPath);
						finishDownload();
					} else {
						broadcastDownloaded(key, toPath);
					}
				}
			} else if ("com.obviZo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.obviZo.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			} else if ("com.obviZo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.obviZo.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePendingDownload(key);
						finishDownload();
					}
				}
			}
		}
	}

}
