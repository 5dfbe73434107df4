/*
 * Metadata callback for one audio item: once metadata arrives it clears the pending info task and
 * item, copies the result into the track-info fields of Audio272149, and opens dialog 2.
 */
package com.obviZo;

final class Audio272149$17
	implements MetadataListener
{
	final Audio272149 audio;
	final AudioItem item;

	Audio272149$17(Audio272149 audio, AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left as empty strings
		// while title and description come from the item.
		if (trackinfo != null)
		{
			audio.trackInfoArtist = trackinfo.artist;
			audio.trackInfoAlbum = trackinfo.album;
			audio.trackInfoYear = trackinfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
