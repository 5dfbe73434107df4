/*
 * Takes metadata for a track and fills the owner's track-info fields, leaving artist, album and
 * year empty when none came back, then closes dialog 3, clears the task and pending item, and
 * shows dialog 2.
 */
package com.obviZo;

final class Audio272116$17 implements MetadataListener {

	final Audio272116 owner;

	final AudioItem item;
	
	Audio272116$17(Audio272116 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (null != trackInfo) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingTrackItem = null;
		owner.showDialog(2);
	}

}
