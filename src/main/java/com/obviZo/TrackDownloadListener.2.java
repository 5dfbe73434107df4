package com.obviZo;

final class TrackDownloadListener
        implements Loader.DownloadListener {
    final Audio272147 outer;
    final AudioItem item;

    TrackDownloadListener(Audio272147 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        Audio272147.access$3300(outer, item, trackInfo);
    }

    @Override
    public final void onStatus(String url, int code) {
        // Only codes -3 and -1 record the url in lastFailedUrl. Other codes are ignored.
        if ((code == -3) || (code == -1))
            outer.lastFailedUrl = url;
    }
}
