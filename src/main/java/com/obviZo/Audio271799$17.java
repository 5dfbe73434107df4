/*
 * Handles a metadata result: closes progress dialog 3, clears the pending task and item, copies
 * the result into the activity's track-info fields and opens dialog 2.
 */
package com.obviZo;

final class Audio271799$17 implements MetadataListener {
	final Audio271799 outer;
	final AudioItem item;
	Audio271799$17(Audio271799 audio, AudioItem it) {
		outer = audio;
		item = it;
	}
	
	@Override
	public final void onMetadata(TrackInfo trackinfo) {
		// track info progress dialog
		outer.removeDialog(3);
		outer.pendingTask = null;
		outer.trackInfoTitle = item.title;
		if(trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.pendingItem = null;
		// track info dialog
		outer.showDialog(2);
	}
}
