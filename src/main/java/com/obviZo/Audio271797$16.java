package com.obviZo;

/**
 * Receives the result of loading track info; on error codes -3 and -1 the
 * returned text is kept by the activity.
 */
final class Audio271797$16 implements TrackInfoLoader.LoadCallback {

    final Audio271797 activity;
    final AudioItem item;

    Audio271797$16(Audio271797 audio271797, AudioItem audioitem) {
        activity = audio271797;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackinfo2) {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onLoadFailed(String s, int i) {
        // Only codes -3 and -1 keep the returned text; any other failure code is ignored and
        // leaves lastHtml unchanged.
        switch (i) {
        default:
            break;

        case -3: 
        case -1: 
            activity.lastHtml = s;
            break;
        }
    }
}
