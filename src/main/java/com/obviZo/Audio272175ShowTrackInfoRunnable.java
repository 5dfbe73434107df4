/*
 * Shows dialog 2 for an item using only its own title and description, with artist, album, year
 * and shoutcast blanked, after closing dialog 3 and clearing any pending lookup.
 */
package com.obviZo;

final class Audio272175ShowTrackInfoRunnable implements Runnable {

	final Audio272175 outer;
	final AudioItem item;
	
	Audio272175ShowTrackInfoRunnable(final Audio272175 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
	
		this.outer.removeDialog(3);
	
		this.outer.infoTask = null;
		this.outer.pendingInfoItem = null;
	
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
	
		// The scroll position is reset to zero each time an item is shown.
		this.outer.trackInfoScrollY = 0;
	
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	
	}

}
