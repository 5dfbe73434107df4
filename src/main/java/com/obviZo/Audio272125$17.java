/*
 * Handles a metadata result for item. It closes dialog 3, clears infoTask and pendingItem, and
 * copies the item's title and description plus the track's artist, album and year into
 * Audio272125. It then resets the scroll position and opens dialog 2.
 */
package com.obviZo;

final class Audio272125$17 implements MetadataListener {
	final Audio272125 audio;
	final AudioItem item;

	Audio272125$17(Audio272125 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackInfo track) {

		audio.removeDialog(3);
		
		audio.infoTask = null;
	
		audio.trackInfoTitle = item.title;
		
		// A null track blanks these three fields.
		if (track != null) {
		
			audio.trackInfoArtist =	track.artist;
			audio.trackInfoAlbum = track.album;
			audio.trackInfoYear = track.year;
		
		} else {
		
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		
		}
		
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.trackInfoScrollY = 0;
	
		audio.showingTrackInfo = true;
		
		audio.pendingItem = null;
		
		audio.showDialog(2);
	
	}

}
