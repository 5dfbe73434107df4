/*
 * Fills the activity's track fields from the item alone, with artist, album, year and shoutcast
 * left blank. It clears the pending task and item and swaps dialog 3 for dialog 2.
 */
package com.obviZo;

//{{{  Runnable  - shows the track info without metadata
final class Audio272164$18 implements Runnable
//}}}

{
	//{{{  Variables
	final Audio272164 activity;
	final AudioItem item;

	//}}}

	Audio272164$18(Audio272164 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	//{{{  run
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null;

		activity.pendingItem = null;
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;

		// The scroll position resets so the info opens at the top.
		activity.trackInfoScrollY = 0;

		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	//}}}
}
