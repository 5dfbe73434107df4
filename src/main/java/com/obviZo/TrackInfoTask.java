package com.obviZo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup in the background; the results are delivered on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/** Reads the tags of the source that the retriever was given, then releases it. */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		try
		{
			TrackInfo info = new TrackInfo();
			info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
			info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
			info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
			info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
			return info;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private static String orEmpty(String text)
	{
		return (text != null) ? text : "";
	}
}
