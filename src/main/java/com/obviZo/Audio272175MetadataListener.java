/*
 * Called with a track's metadata: it copies the item's title and description plus the metadata's
 * artist, album and year into the Audio272175 fields, then closes dialog 3 and shows dialog 2.
 */
package com.obviZo;

final class Audio272175MetadataListener implements MetadataListener {

	final Audio272175 outer;
	final AudioItem item;
	
	Audio272175MetadataListener(final Audio272175 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackInfo trackInfo) {
	
		this.outer.removeDialog(3);
	
		// Clearing infoTask and pendingInfoItem marks the lookup as done.
		this.outer.infoTask = null;
	
		this.outer.trackInfoTitle = this.item.title;
	
		// A null result still shows the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
	
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
	
		this.outer.trackInfoScrollY = 0;
	
		this.outer.showingTrackInfo = true;
		this.outer.pendingInfoItem = null;
	
		this.outer.showDialog(2);
	
	}

}
