package com.obviZo;

/**
 * Receives the result of loading track info; on error codes -3 and -1 the
 * returned text is kept by the activity.
 */
final class Audio271796$16 implements MetadataTask2.LoadCallback {

    final Audio271796 this$0;
    final AudioItem item;

    Audio271796$16(Audio271796 audio271796, AudioItem audioitem) {
        this$0 = audio271796;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2) {
        this$0.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 keep the returned text; any other failure code is a failed lookup
        // and leaves lastBadHtml unchanged.
        switch (i) {
        default:
            this$0.runOnUiThread(new Audio271796$19(this$0));
            break;

        case -3:
        case -1: 
            this$0.lastBadHtml = s;
            break;
        }
    }
}
