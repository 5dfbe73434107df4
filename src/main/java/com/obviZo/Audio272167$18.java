/*
 * Shows dialog 2 with only the item's own title and description when no metadata is available. It
 * clears the same pending-lookup state and removes dialog 3, as Audio272167$17 does.
 */
package com.obviZo;

final class Audio272167$18 implements Runnable {
	
	@Override
	public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.trackInfoTitle = this.val$item.title;
        // Artist, album, year and Shoutcast text are blanked, so nothing from an earlier track
        // stays visible.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.val$item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
	}

	Audio272167$18(final Audio272167 audio, final AudioItem item) {
		this.activity = audio;
		this.val$item = item;
	}
	final Audio272167 activity;
	final AudioItem val$item;

}
