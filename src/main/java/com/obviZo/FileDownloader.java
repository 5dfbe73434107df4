/*
 * Handles download intents, which carry no action, one at a time on the service's worker thread.
 * Each one fetches its URL over HTTP, rejects a non-200 status or a listed MIME type, streams the
 * body to the target path and broadcasts DOWNLOADING, then PROGRESS per chunk, then DOWNLOADED,
 * CANCELLED or ERROR. Cancels reach the worker through one static set of URLs, filled on the main
 * thread as a CANCEL intent arrives and emptied by the worker when it acts on it.
 */
package com.obviZo;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URL to a file, one at a time, broadcasting its progress; a CANCEL for the URL stops
 * it and leaves no file.
 */
public class FileDownloader extends IntentService
{
	private static final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a download of that URL already
		// in progress sees the mark at its next chunk.
		if (intent != null && "com.obviZo.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			cancelled.add(intent.getStringExtra("com.obviZo.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || intent.getAction() != null)
		{
			// When the CANCEL itself reaches the worker, it drops any mark that no download used,
			// so the mark cannot cancel a later request for the same URL.
			if (intent != null && "com.obviZo.FileDownloader.action.CANCEL".equals(intent.getAction()))
			{
				cancelled.remove(intent.getStringExtra("com.obviZo.extra.FROM_URI"));
			}
			return;
		}
		String fromUri = intent.getStringExtra("com.obviZo.extra.FROM_URI");
		File toFile = new File(intent.getStringExtra("com.obviZo.extra.TO_PATH"));
		// A download queued ahead of the CANCEL that has not started yet ends here without
		// connecting.
		if (cancelled.remove(fromUri))
		{
			send("CANCELLED", intent, null);
			return;
		}
		send("DOWNLOADING", intent, null);
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.obviZo.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(fromUri + ": " + connection.getResponseCode());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.obviZo.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the part before any parameters is compared, e.g. "audio/mpeg; charset=utf-8" is
			// checked as "audio/mpeg".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
			{
				throw new IOException(fromUri + ": " + type);
			}
			// This is -1 when the server sends no length, and it is passed on unchanged in each
			// PROGRESS.
			long total = connection.getContentLengthLong();
			long done = 0;
			toFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile))
			{
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; )
				{
					if (cancelled.remove(fromUri))
					{
						// The stream is closed before the partial file is deleted; the try block
						// closes it again on return.
						out.close();
						toFile.delete();
						send("CANCELLED", intent, null);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					Intent progress = new Intent();
					progress.putExtra("com.obviZo.extra.PROGRESS_BYTES", done);
					progress.putExtra("com.obviZo.extra.TOTAL_BYTES", total);
					send("PROGRESS", intent, progress);
				}
			}
			send("DOWNLOADED", intent, null);
		}
		catch (IOException e)
		{
			toFile.delete();
			Intent error = new Intent();
			error.putExtra("com.obviZo.extra.ERROR_MESSAGE", e.getMessage());
			send("ERROR", intent, error);
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	private void send(String what, Intent request, Intent extras)
	{
		Intent intent = new Intent("com.obviZo.FileDownloader.broadcast." + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets receivers match each broadcast to its URL and path.
		intent.putExtras(request);
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
