package com.obviZo;

/**
 * What the audio cache knows of one remote track: its file, whether it is downloaded and kept
 * (pinned), its state and its progress.
 */
public class CacheItem
{
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	private static final CacheItem EMPTY = new CacheItem();

	public String fileName = "";
	public boolean pinned;
	public CacheState state = CacheState.NONE;
	public int progress;

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
