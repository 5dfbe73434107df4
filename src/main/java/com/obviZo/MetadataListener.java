package com.obviZo;

/**
 * Receives a track's tags, or null when they could not be read.
 */
public interface MetadataListener
{
	void onMetadata(TrackInfo info);
}
