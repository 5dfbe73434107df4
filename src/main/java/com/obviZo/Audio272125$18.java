/*
 * Shows track info for item without metadata. It closes dialog 3, clears infoTask and pendingItem,
 * keeps only the title and description, blanks the other fields, resets the scroll position and
 * opens dialog 2.
 */
package com.obviZo;

final class Audio272125$18 implements Runnable {
	final AudioItem item;
	final Audio272125 audio;

	Audio272125$18(Audio272125 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		
		audio.infoTask = null;
	
		audio.pendingItem = null;
	
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
	
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	
	}

}
