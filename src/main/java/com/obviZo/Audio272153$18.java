/*
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * left blank, giving the same end state as the null-metadata path of Audio272153$17.
 */
package com.obviZo;

final class Audio272153$18
			implements java.lang.Runnable
		{
			final Audio272153 activity;

			final AudioItem item;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				activity.trackInfoTask = null;
				activity.trackInfoItem = null;
				activity.trackInfoTitle = item.title;
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
				activity.trackInfoShoutcast = "";
				activity.trackInfoDescription = item.description;
				activity.trackInfoScrollY = 0;
				activity.showingTrackInfo = true;
				activity.showDialog(2);
			}


			Audio272153$18(Audio272153 p1, AudioItem p2)
			{
				this.activity = p1;
				this.item = p2;
			}
	}
