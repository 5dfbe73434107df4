/*
 * Shows the same dialog swap with only the item's title and description, clearing the artist,
 * album, year and shoutcast fields and resetting the scroll position to 0.
 */
package com.obviZo;

final class Audio272140$18
	implements Runnable
{

	Audio272140$18(Audio272140 ctx, AudioItem item)
	{
		this.owner = ctx;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio272140 owner;
}
