/*
 * Receives track metadata for an item, fills the activity's track-info fields, clears the pending
 * task and item, then removes dialog 3 and shows dialog 2.
 */
package com.obviZo;

final class Audio272184$17
implements MetadataListener
{
	Audio272184$17(Audio272184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo info) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		
		// A null result still shows the dialog, with artist, album and year empty.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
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
	
	Audio272184 audio;
	AudioItem item;
}
