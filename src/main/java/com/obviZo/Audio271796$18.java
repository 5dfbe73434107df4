package com.obviZo;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class Audio271796$18 implements Runnable {

    final Audio271796 this$0;
    final AudioItem item;

    Audio271796$18(Audio271796 audio271796, AudioItem audioitem) {
        this$0 = audio271796;
        item = audioitem;
    }

    @Override
    public final void run() {
        // These are the same steps as the metadata callback, but no metadata is used: artist,
        // album, year and Shoutcast are always empty.
        this$0.removeDialog(3);
        this$0.trackInfoLoader = null;
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
