/*
 * Fills the activity's track-info fields from a metadata result, then opens dialog 2 after closing
 * dialog 3 and clearing the loading state.
 */
package com.obviZo;

final class Audio272159$17 implements MetadataListener {
    final Audio272159 outer;
    final AudioItem track;

    Audio272159$17(Audio272159 activity, AudioItem audioItem) {
        outer = activity;
        track = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio272159.clearLoadingState(outer);
        outer.trackInfoTitle = track.title;
        // A null result still opens the dialog, with artist, album and year blank; title and
        // description always come from the captured track.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // Fields are filled before the views are updated and the dialog is shown, so both display
        // the new values.
        Audio272159.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        Audio272159.prepareTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
