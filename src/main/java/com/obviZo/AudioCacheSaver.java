/*
 * Serialises an AudioCacheMap to a private app file as JSON, one object per track URL with
 * fileName, pinned, state and progress, matching what AudioCacheLoader.read expects. As an
 * IntentService it looks up the map registered under the requested file name. It broadcasts SAVED,
 * CANCELLED when no map is registered, or ERROR.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map registered under a file name to that file.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		try
		{
			JSONObject root = new JSONObject();
			// Locks the map the same way its synchronized methods do, so no record is added or
			// evicted while the entries are copied.
			synchronized (map)
			{
				for (Map.Entry<String, CacheItem> e : map.items.entrySet())
				{
					CacheItem item = e.getValue();
					root.put(e.getKey(), new JSONObject().put("fileName", item.fileName).put("pinned", item.pinned)
						.put("state", item.state.name()).put("progress", item.progress));
				}
			}
			// MODE_PRIVATE replaces any earlier contents of the file.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				out.write(root.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.obviZo.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "SAVED";
		try
		{
			if (map == null)
			{
				result = "CANCELLED";
			}
			else
			{
				write(this, filename, map);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent done = new Intent("com.obviZo.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("com.obviZo.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}
}
