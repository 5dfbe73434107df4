/*
 * Fills the activity's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast. It clears the pending request, removes dialog 3 and shows dialog 2.
 */
package com.obviZo;

final class Audio272119ShowTrackInfoTask implements Runnable {
	final Audio272119 outer;
	final AudioItem item;
	
	Audio272119ShowTrackInfoTask(Audio272119 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void run() {
		outer.removeDialog(3); 
		outer.infoTask = null;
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
}
