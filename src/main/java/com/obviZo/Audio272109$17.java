/*
 * Handles metadata for one item: it closes dialog 3 and clears the pending task, fills the outer
 * activity's track-info fields from the result, using empty strings when the result is null, and
 * then opens dialog 2.
 */
package com.obviZo;

final class Audio272109$17
	implements MetadataListener
{

	@Override
	public final void onMetadata(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		outer.showDialog(2);
	}

	Audio272109$17(Audio272109 audio272109, AudioItem audioitem)
	{
		super();
		outer = audio272109;
		item = audioitem;
	}

	private final Audio272109 outer;
	private final AudioItem item;
}
