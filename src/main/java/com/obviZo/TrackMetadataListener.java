/*
 * When metadata arrives, removes dialog 3 and fills the activity's track-info fields from the item
 * plus the info's artist, album and year, then shows dialog 2.
 */
package com.obviZo;

final class TrackMetadataListener implements MetadataListener {
	final Audio272119 outer;
	final AudioItem item;
	
	TrackMetadataListener(Audio272119 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override public final void onMetadata(TrackInfo info) {
		outer.removeDialog(3); 
		outer.infoTask = null;
		outer.trackInfoTitle = item.title; 
		// A null info still opens the dialog, with those three fields blank.
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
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
}
