package com.obviZo;

/**
 * Used by Audio272142 to show the track info dialog with only the
 * item's own title and description when no further information
 * about the track is available.
 * 
 */
final class TrackInfoFallback implements Runnable {

	final AudioItem item;
	final Audio272142 owner;
	
	TrackInfoFallback(Audio272142 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		// Artist, album, year and shoutcast are always blank here, and only the item's title and
		// description are kept. Here, prepareTrackInfoDialog runs before these fields are set.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	
}
