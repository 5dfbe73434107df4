/*
 * On metadata, closes dialog 3 and takes the title and description from the AudioItem and the
 * artist, album and year from the TrackInfo. It then calls access$5100 and access$5500 and shows
 * dialog 2.
 */
package com.obviZo;

final class TrackInfoListener implements MetadataListener {
    final Audio272122 audio;
    final AudioItem item;

    TrackInfoListener(Audio272122 audio272122, AudioItem audioitem) {
        audio = audio272122;
        item = audioitem;
    }

	@Override
	public void onMetadata(TrackInfo ti) {
		audio.removeDialog(3);
        Audio272122.access$5300(audio);
		audio.trackTitle = item.title;
		// Null metadata still opens dialog 2, with artist, album and year blank.
		if (ti == null) {
		    audio.trackArtist = ""; audio.trackAlbum = ""; audio.trackYear = "";
		}
		else {
		    audio.trackArtist = ti.artist; audio.trackAlbum = ti.album; audio.trackYear = ti.year;
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio272122.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio272122.access$5500(audio);
        audio.showDialog(2);
	}
}
