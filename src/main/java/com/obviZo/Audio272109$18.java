/*
 * Shows dialog 2 for the item with only its title and description, leaving artist, album, year and
 * shoutcast empty, after closing dialog 3 and dropping the metadata task.
 */
package com.obviZo;

final class Audio272109$18
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio272109$18(Audio272109 audio272109, AudioItem audioitem)
	{
		super();
		outer = audio272109;
		item = audioitem;
	}

	private final Audio272109 outer;
	private final AudioItem item;
}
