package com.obviZo;

final class Audio272147TrackDownloadListener
        implements MetadataTask2.LoadCallback {
    final Audio272147 outer;
    final AudioItem item;

    Audio272147TrackDownloadListener(Audio272147 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the url in lastFailedUrl. Other codes are a failed lookup.
        if ((code == -3) || (code == -1))
            outer.lastFailedUrl = url;
        else
            outer.runOnUiThread(new TrackInfoFailedRunnable(outer));
    }
}
