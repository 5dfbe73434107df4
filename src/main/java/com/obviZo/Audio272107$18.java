/*
 * Opens dialog 2 for an item with only its title and description, after closing dialog 3, clearing
 * the pending load and blanking the other fields.
 */
package com.obviZo;

final class Audio272107$18 implements Runnable
{
	final Audio272107 audio;
	
	Audio272107$18(Audio272107 aaudio, AudioItem aitem)
	{
		audio = aaudio;
		item = aitem;
	}

	final AudioItem item;
	
	@Override
	public void run()
	{
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.pendingInfoItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
