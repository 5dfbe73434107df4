/*
 * Shows track info from the item alone: closes progress dialog 3, clears the pending task and
 * item, blanks artist, album, year and shoutcast, resets scroll, and opens dialog 2.
 */
package com.obviZo;

final class Audio271799$18 implements Runnable {
	final Audio271799 outer;
	final AudioItem item;
	Audio271799$18(Audio271799 audio, AudioItem it){
		outer=audio;
		item=it;
	}
	
	@Override
	public final void run() {
		// track info progress dialog
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.pendingItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		// track info dialog
		outer.showDialog(2);
	}
	
}
