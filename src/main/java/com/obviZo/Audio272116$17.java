package com.obviZo;

/**
 * fills the track info fields from the lookup result, then swaps dialog 3 for dialog 2
 */
final class Audio272116$17 implements InfoCallback {

	final Audio272116 owner;

	final AudioItem item;
	
	Audio272116$17(Audio272116 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.cleanupTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// a null result leaves artist, album and year empty; title and description always come
		// from the item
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
		owner.logTrackInfo();
		owner.showingTrackInfo = true;
		owner.preparingTrackInfoDialog();
		owner.showDialog(2);
	}

}
