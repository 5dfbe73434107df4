/*
 * Opens dialog 2 for an item that has no metadata, after removing dialog 3 and dropping the loader
 * and pending item references.
 */
package com.obviZo;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio271796$18 implements Runnable {

    final Audio271796 activity;
    final AudioItem item;

    Audio271796$18(Audio271796 audio271796, AudioItem audioitem) {
        activity = audio271796;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Only the title and description come from the item; the other fields are blanked so a
        // previous track's values never show.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
