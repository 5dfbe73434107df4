/*
 * Handles metadata arriving for one audio item by writing its title, artist, album, year and
 * description into the activity's track info fields. It also clears the loader and pending item,
 * then opens dialog 2.
 */
package com.obviZo;

/**
 * Fills in the track info dialog from the received metadata and shows it.
 */
final class Audio271796$17 implements MetadataListener {

    final Audio271796 activity;
    final AudioItem item;

    Audio271796$17(Audio271796 audio271796, AudioItem audioitem) {
        activity = audio271796;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoLoader = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings, so no
        // values from an earlier track remain.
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
