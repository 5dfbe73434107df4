/*
 * Fills the outer activity's track-info fields once metadata arrives, then removes dialog 3 and
 * shows dialog 2. Artist, album and year come from the TrackInfo, or are blank when it is null;
 * title and description always come from the item, and the Shoutcast field is cleared.
 */
package com.obviZo;

final class Audio272135$17 implements MetadataListener {
    final Audio272135 outer;
	final AudioItem item;
	
    Audio272135$17(Audio272135 paramAudio272135, AudioItem item) {
        outer = paramAudio272135;
        this.item = item;
    } // cons
	
	@Override
	public final void onMetadata(TrackInfo info) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} // if info != null else
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.trackInfoItem = null;
		outer.showDialog(2);
	} // onTrackInfo
	
} // Audio272135$17
