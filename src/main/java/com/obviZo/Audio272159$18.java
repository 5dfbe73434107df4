/*
 * Opens dialog 2 showing only the captured track's title and description, leaving artist, album,
 * year and shoutcast blank, after closing dialog 3 and clearing loading.
 */
package com.obviZo;

final class Audio272159$18 implements Runnable {
    final Audio272159 outer;
    final AudioItem track;

    Audio272159$18(Audio272159 activity, AudioItem audioItem) {
        outer = activity;
        track = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio272159.clearLoadingState(outer);
        // Unlike the metadata listener, this prepares the dialog before filling the fields.
        Audio272159.prepareTrackInfoDialog(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        Audio272159.updateTrackInfoViews(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
