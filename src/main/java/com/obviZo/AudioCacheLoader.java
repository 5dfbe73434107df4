/*
 * Turns a JSON cache file into an AudioCacheMap and, as an IntentService, registers it with
 * AudioCacheService under the file name. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * locally, with the file name and the caller's MERGE_AND_DELETE flag, which is false when absent.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Reads a cache file into a cache map and registers it under the file's name.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	static AudioCacheMap read(Context context, String filename) throws IOException
	{
		File file = context.getFileStreamPath(filename);
		if (!file.exists())
		{
			throw new FileNotFoundException(filename);
		}
		try
		{
			// The file holds one JSON object keyed by track URL; each value has fileName, pinned,
			// progress and state, the layout that AudioCacheSaver.write produces.
			JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// The map gets the default size and no delete callback, so records evicted while
			// loading lose their files without any callback being told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			for (Iterator<String> keys = root.keys(); keys.hasNext(); )
			{
				String key = keys.next();
				JSONObject o = root.getJSONObject(key);
				map.setFileName(key, o.getString("fileName"));
				map.setDownloaded(key, o.getBoolean("pinned"));
				map.setProgressAndStatus(key, o.getInt("progress"), CacheItem.CacheState.valueOf(o.getString("state")));
			}
			return map;
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
		String result = "LOADED";
		try
		{
			AudioCacheService.registerCache(filename, read(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.obviZo.AudioCacheLoader.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.obviZo.extra.FILENAME", filename);
		done.putExtra("com.obviZo.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.obviZo.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
