/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, blanking artist,
 * album, year and Shoutcast and resetting the scroll position, as Audio272135$17 does when the
 * metadata is null.
 */
package com.obviZo;

final class Audio272135$18 implements Runnable {
    final Audio272135 outer;
	final AudioItem item;
	
    Audio272135$18(Audio272135 paramAudio272135, AudioItem item) {
        outer = paramAudio272135;
        this.item = item;
    } // cons
    
    @Override
    public final void run() {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
    } // run
} // Audio272135$18
