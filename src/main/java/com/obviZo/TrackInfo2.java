package com.obviZo;

/**
 * A live stream's status as its server's status page gives it.
 */
public class TrackInfo2
{
	private static final TrackInfo2 EMPTY = new TrackInfo2();

	public int currentListeners;
	public int streamStatus;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	String songTitle = "";

	public static TrackInfo2 empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}
}
