package com.obviZo;

/**
 * A track's tags as its file gives them.
 */
public class TrackInfo
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
}
