/*
 * Fills a MediaMetadataRetriever on the background thread and hands the result of readTags() to
 * the listener on the main thread; any failure yields null.
 */
package com.obviZo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file or of a remote track by its URL.
 */
public class MetadataTask extends TrackInfoTask<String, TrackInfo>
{
	private final MetadataListener listener;

	public MetadataTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// A leading slash marks a local path; anything else is opened as a URL with an empty
			// header map.
			if (urls[0].startsWith("/"))
			{
				retriever.setDataSource(urls[0]);
			}
			else
			{
				retriever.setDataSource(urls[0], new HashMap<String, String>());
			}
			return readTags(retriever);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onMetadata(info);
	}
}
