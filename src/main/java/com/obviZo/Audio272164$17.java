/*
 * Fills the activity's track fields from the item and the retrieved metadata, leaving artist,
 * album and year blank when the metadata is null. It then clears the pending task and item and
 * swaps dialog 3 for dialog 2.
 */
package com.obviZo;

//{{{  MetadataListener  - shows the track info once the metadata has been retrieved
final class Audio272164$17 implements MetadataListener
//}}}

{
	//{{{  Variables
	final Audio272164 activity;
	final AudioItem item;

	//}}}

	Audio272164$17(Audio272164 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	//{{{  onMetadata
	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.trackTitle = item.title;

		if (trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// The scroll position resets so the new info opens at the top.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;

		activity.pendingItem = null;
		activity.showDialog(2);
	}
	//}}}
}
