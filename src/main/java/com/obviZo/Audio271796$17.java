package com.obviZo;

/**
 * Fills in the track info dialog from the received metadata and shows it.
 */
final class Audio271796$17 implements MetadataListener {

    final Audio271796 this$0;
    final AudioItem item;

    Audio271796$17(Audio271796 audio271796, AudioItem audioitem) {
        this$0 = audio271796;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Every field is set before the views are updated and the dialog is shown, so dialog 2
        // shows this item.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackItem = null;
        this$0.showDialog(2);
    }
}
