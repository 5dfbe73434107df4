/*
 * Handles metadata for one audio item: dialog 3 is removed and the activity's track info is
 * cleared. The fields are then filled from the item and the result, and the views are refreshed
 * before dialog 2 opens.
 */
package com.obviZo;

/**
 * Fills in the track info dialog from the received metadata and shows it.
 */
final class Audio271797$17 implements MetadataListener {

    final Audio271797 activity;
    final AudioItem item;

    Audio271797$17(Audio271797 audio271797, AudioItem audioitem) {
        activity = audio271797;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // When the result is null, artist, album and year are set to empty strings, so the dialog
        // still opens with the title and description.
        if(trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
