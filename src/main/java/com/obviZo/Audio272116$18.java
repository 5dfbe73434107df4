/*
 * Shows track info without metadata: closes dialog 3, clears the task and pending item, fills
 * title and description, blanks the other fields and shows dialog 2.
 */
package com.obviZo;

final class Audio272116$18 implements Runnable {

	final Audio272116 owner;

	final AudioItem item;
	
	Audio272116$18(Audio272116 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackItem = null;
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
