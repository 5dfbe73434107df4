package com.obviZo;

final class Audio272113$16 implements MetadataTask2.LoadCallback {
    final Audio272113 activity;
    final AudioItem item;

    Audio272113$16(Audio272113 audio272113, AudioItem audioItem) {
        activity = audio272113;
        item = audioItem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // The string is kept only for result codes -3 and -1. Other codes are a failed lookup
        // and leave lastLoadedHtml unchanged.
        if (i == -3 || i == -1) {
            activity.lastLoadedHtml = s;
        } else {
            activity.runOnUiThread(new Audio272113$19(activity));
        }
    }
}
