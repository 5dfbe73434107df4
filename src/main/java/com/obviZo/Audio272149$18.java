/*
 * Runnable that removes dialog 3, clears the pending task and item, then shows dialog 2 for one
 * item with only its title and description, leaving the other track-info fields empty.
 */
package com.obviZo;

final class Audio272149$18
	implements Runnable
{
	final Audio272149 audio;
	final AudioItem item;

	Audio272149$18(Audio272149 audio, AudioItem audioItem)
	{
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.infoTask = null;
		audio.pendingItem = null;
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
