/*
 * Extracts a track's tags from an asset file descriptor in doInBackground and passes the resulting
 * TrackInfo to the listener given at construction in onPostExecute; any failure yields null, which
 * the listener also receives.
 */
package com.obviZo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset through its file descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
	private final MetadataListener listener;

	public AssetInfoTask(MetadataListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is read, and the try-with-resources closes it on every path.
		try (AssetFileDescriptor fd = fds[0])
		{
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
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
