package com.obviZo;

/**
 * Receives the result of loading track info; on error codes -3 and -1 the
 * returned text is kept by the activity.
 */
final class Audio271796$16 implements MetadataTask2.LoadCallback {

    final Audio271796 activity;
    final AudioItem item;

    Audio271796$16(Audio271796 audio271796, AudioItem audioitem) {
        activity = audio271796;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text; any other failure code is a failed lookup
        // and leaves lastBadHtml unchanged.
        switch (i) {
        default:
            activity.runOnUiThread(new Audio271796$19(activity));
            break;

        case -3:
        case -1: 
            activity.lastBadHtml = s;
            break;
        }
    }
}
