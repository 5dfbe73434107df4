package com.obviZo;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's records by track URL, in order of use. Past its size the least recently used
 * record that is not pinned is dropped with its file, and the delete callback is told.
 */
public class AudioCacheMap
{
	/** Told when a dropped record's file was deleted, or could not be. */
	public interface DeleteCallback
	{
		void onDelete(String fromUri, String fileName, boolean result);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	final int maxSize;
	final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
	public DeleteCallback deleteCallback;
	public AdViewHolder.StatusCallback statusCallback;

	public AudioCacheMap(int maxSize, DeleteCallback deleteCallback)
	{
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	/** The folder of the cached files. */
	public String getDirectory()
	{
		return new File(AppUtils.getContext().getCacheDir(), "audio").getAbsolutePath();
	}

	private synchronized CacheItem item(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(fromUri, item);
			evict();
		}
		return item;
	}

	private void evict()
	{
		Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
		while (items.size() > maxSize && it.hasNext())
		{
			Map.Entry<String, CacheItem> eldest = it.next();
			if (!eldest.getValue().pinned)
			{
				it.remove();
				String name = eldest.getValue().fileName;
				if (name.length() > 0)
				{
					File file = new File(getDirectory(), name);
					boolean deleted = !file.exists() || file.delete();
					if (deleteCallback != null)
					{
						deleteCallback.onDelete(eldest.getKey(), name, deleted);
					}
				}
			}
		}
	}

	public synchronized void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> e : other.items.entrySet())
		{
			if (!items.containsKey(e.getKey()))
			{
				items.put(e.getKey(), e.getValue());
			}
		}
		evict();
	}

	public synchronized CacheItem getItem(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean contains(String fromUri)
	{
		return items.containsKey(fromUri);
	}

	/** Whether the track is recorded as downloaded. */
	public synchronized boolean isCached(String fromUri)
	{
		CacheItem item = items.get(fromUri);
		return (item != null) && item.pinned;
	}

	public CacheItem.CacheState getStatus(String fromUri)
	{
		return getItem(fromUri).state;
	}

	public void setStatus(String fromUri, CacheItem.CacheState status)
	{
		item(fromUri).state = status;
		if (statusCallback != null)
		{
			statusCallback.onStatusChanged(fromUri, status);
		}
	}

	public void setDownloaded(String fromUri, boolean downloaded)
	{
		item(fromUri).pinned = downloaded;
	}

	public void setProgress(String fromUri, int progress)
	{
		item(fromUri).progress = progress;
	}

	public void setProgressAndStatus(String fromUri, int progress, CacheItem.CacheState status)
	{
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	public String getFileName(String fromUri)
	{
		return getItem(fromUri).fileName;
	}

	public void setFileName(String fromUri, String fileName)
	{
		item(fromUri).fileName = fileName;
	}

	/** The path of a record's file; the screens also ask it for a file of the folder by its name. */
	public String getFilePath(String fromUri)
	{
		String name = contains(fromUri) ? getFileName(fromUri) : fromUri;
		return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	/** A file name for the track: a number for its URL, with the URL's extension. */
	public String createFileName(String fromUri)
	{
		String path = fromUri.replaceAll("[?#].*$", "");
		int dot = path.lastIndexOf('.');
		String extension = (dot > path.lastIndexOf('/')) ? path.substring(dot) : "";
		return Integer.toHexString(fromUri.hashCode()) + extension;
	}
}
