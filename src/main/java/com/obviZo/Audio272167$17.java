/*
 * Fills the activity's track-info fields when a metadata result arrives, then shows dialog 2. It
 * also removes dialog 3 and clears trackInfoTask and gettingTrackInfoItem, so the activity no
 * longer counts a lookup as running.
 */
package com.obviZo;

final class Audio272167$17 implements MetadataListener {
	
	@Override
	public final void onMetadata(final TrackInfo ti) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.val$item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings, so
        // no values from an earlier track remain.
        if (ti != null) {
            this.activity.trackInfoArtist = ti.artist;
            this.activity.trackInfoAlbum = ti.album;
            this.activity.trackInfoYear = ti.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.gettingTrackInfoItem = null;
        this.activity.showDialog(2);
	}

	Audio272167$17(final Audio272167 audio, final AudioItem item) {
		this.activity = audio;
		this.val$item = item;
	}
	final Audio272167 activity;
	final AudioItem val$item;

}
