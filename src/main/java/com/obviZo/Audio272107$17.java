/*
 * Handles metadata arriving for one item: it closes dialog 3, clears the pending load, copies the
 * item's title and description plus the metadata into the activity's track info fields, and opens
 * dialog 2.
 */
package com.obviZo;

final class Audio272107$17 implements MetadataListener
{
	final Audio272107 audio;
	
	Audio272107$17(Audio272107 aaudio, AudioItem aitem)
	{
		this.audio = aaudio;
		this.item  = aitem;
	}

	final AudioItem item;
	
	@Override
	public void onMetadata(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.infoLoadTask = null;
		audio.trackInfoTitle = item.title;
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			// A null info still opens dialog 2, with artist, album and year left blank.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingInfoItem = null;
		audio.showDialog(2);
	}
}
