/*
 * Shows the track-info dialog for an item using only its title and description, blanking the other
 * fields and clearing the pending task and item.
 */
package com.obviZo;

final class Audio272184$18
implements Runnable
{
	Audio272184$18(Audio272184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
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
	
	Audio272184 audio;
	AudioItem item;
}
