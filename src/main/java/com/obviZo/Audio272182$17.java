/*
 * Listener that, once metadata arrives for one audio item, closes dialog 3, fills the activity's
 * title, tag, comment and path fields, marks info as loaded and shows dialog 2.
 */
package com.obviZo;

final class Audio272182$17 implements MetadataListener
{
	Audio272182$17(Audio272182 activity, AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	@Override
	public final void onInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio272182.access$5300(audio);
		audio.title = item.title;
		// A null info blanks artist, album and genre instead of keeping earlier values.
		if (info != null)
		{
			audio.artist = info.artist;
			audio.album = info.album;
			audio.genre = info.genre;
		}
		else
		{
			audio.artist = "";
			audio.album = "";
			audio.genre = "";
		}
		audio.comment = "";
		audio.path = item.path;
		Audio272182.access$5100(audio);
		audio.infoLoaded = true;
		Audio272182.access$5500(audio);
		audio.showDialog(2);
	}
	final Audio272182 audio;
	final AudioItem item;
}
