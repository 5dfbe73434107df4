package com.obviZo;

final class TrackInfoFallbackRunnable
        implements Runnable {
    final Audio272147 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio272147 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio272147.access$5300(outer);
        Audio272147.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio272147.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
