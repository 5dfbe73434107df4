/*
 * Opens dialog 2 for an item whose metadata is unavailable, after removing dialog 3 and clearing
 * the activity's track info.
 */
package com.obviZo;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio271797$18 implements Runnable {

    final Audio271797 activity;
    final AudioItem item;

    Audio271797$18(Audio271797 audio271797, AudioItem audioitem) {
        activity = audio271797;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, so only the item's title and description
        // are shown.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
