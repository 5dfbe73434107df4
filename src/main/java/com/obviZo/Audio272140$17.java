/*
 * Fills the owner's track-info fields once a metadata lookup finishes, then removes dialog 3 and
 * shows dialog 2. A null result leaves artist, album and year empty; title and description always
 * come from the item.
 */
package com.obviZo;

final class Audio272140$17
	implements MetadataListener
{

	Audio272140$17(Audio272140 ctx, AudioItem item)
	{
		this.owner = ctx;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Clearing pendingTask and pendingItem marks no lookup as outstanding.
		owner.pendingItem = null;
		owner.showDialog(2);
	}

	final AudioItem item;
	final Audio272140 owner;
}
