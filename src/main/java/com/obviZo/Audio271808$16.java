/*
 * Relays a metadata load for one item back to the activity that holds it.
 */
package com.obviZo;

final class Audio271808$16 implements MetadataTask2.LoadCallback {
    final Audio271808 activity;
    final AudioItem item;

    @Override
    public final void onLoaded(TrackInfo2 trackinfo) {
        Audio271808.applyLoadResult(activity, item, trackinfo);
    }

    @Override
    public final void onStatusChanged(String s, int i) {
        // Only codes -3 and -1 store the message; any other status leaves errorMessage unchanged.
        if (i == -3 || i == -1) {
            activity.errorMessage = s;
        }
    }

    Audio271808$16(Audio271808 audio271808, AudioItem audioitem) {
        activity = audio271808;
        item = audioitem;
    }
}
