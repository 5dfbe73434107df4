/*
 * Fills Audio272122's track fields from an AudioItem alone, after the access$5300 and access$5500
 * calls: title and description come from the item and the other four fields are blanked. It then
 * sets showingTrackInfo and shows dialog 2.
 */
package com.obviZo;

final class EmptyTrackInfoRunnable implements Runnable {
    final Audio272122 audio;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio272122 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

	@Override
	public void run() {
        audio.removeDialog(3);
        Audio272122.access$5300(audio);
		Audio272122.access$5500(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = ""; audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio272122.access$5100(audio);
		audio.showingTrackInfo = true;
        audio.showDialog(2);
	}
}
