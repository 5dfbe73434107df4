/*
 * Receives metadata for an item, removes dialog 3 and fills the activity's track-info fields.
 * Artist, album and year come from the received TrackInfo, or are blank when it is null, and the
 * title and description come from the item. It then resets the scroll position and shows dialog 2.
 */
package com.obviZo;

final class Audio272153$17
			implements MetadataListener
		{
			final Audio272153 activity;

			final AudioItem item;

			@Override
			public final void onMetadata(TrackInfo p1)
			{
				this.activity.removeDialog(3);
				activity.trackInfoTask = null;
				this.activity.trackInfoTitle = item.title;
				if(p1 != null)
				{
					this.activity.trackInfoArtist = p1.artist;
					this.activity.trackInfoAlbum = p1.album;
					this.activity.trackInfoYear = p1.year;
				}
				else
				{
					this.activity.trackInfoArtist = "";
					this.activity.trackInfoAlbum = "";
					this.activity.trackInfoYear = "";
				}
				// Always blank, whether or not metadata arrived.
				this.activity.trackInfoShoutcast = "";
				this.activity.trackInfoDescription = item.description;
				activity.trackInfoScrollY = 0;
				this.activity.showingTrackInfo = true;
				activity.trackInfoItem = null;
				this.activity.showDialog(2);
			}


			Audio272153$17(Audio272153 p1, AudioItem p2)
			{
				this.activity = p1;
				this.item = p2;
			}
	}
