/*
 * Shows the track info dialog with only the item's title and description, clearing artist, album,
 * year and shoutcast fields.
 */
package com.obviZo;

final class Audio272180$18 implements Runnable {

    final Audio272180 activity;
    final AudioItem item;

    Audio272180$18(final Audio272180 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before dialog 2 is shown, and prepareTrackInfoDialog runs before the
        // fields are filled in.
        activity.removeDialog(3);
        Audio272180.resetTrackInfo(activity);
        Audio272180.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio272180.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
