/*
 * Records a finished download in the cache named by AUDIO_CACHE_FILENAME. It uses the registered
 * map if there is one, otherwise reads the file, and otherwise starts an empty map. It sets the
 * key's file name, pinned flag and DOWNLOADED state, writes the file, and broadcasts SAVED or
 * ERROR with all the request's extras.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download as downloaded in a cache file that is not the current one.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.obviZo.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.obviZo.extra.KEY");
		String path = intent.getStringExtra("com.obviZo.extra.PATH");
		String result = "SAVED";
		try
		{
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the last path component is stored: a PATH of /x/audio/ab12.mp3 gives ab12.mp3.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.obviZo.AudioCacheUpdater.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
