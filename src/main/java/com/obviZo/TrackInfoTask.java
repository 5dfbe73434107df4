package com.obviZo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track info lookup in the background; the results are delivered on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
	/** Reads the tags of the source that the retriever was given. */
	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
		info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
		info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
		info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
		return info;
	}

	/** Frees the retriever's native resources, whether or not its source could be read. */
	static void release(MediaMetadataRetriever retriever)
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

	private static String orEmpty(String text)
	{
		return (text != null) ? text : "";
	}
}
