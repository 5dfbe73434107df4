/*
 * Callback for one item's metadata load: success shows the track info; errors -3 and -1 keep the
 * message in lastBadHtml, and other codes are ignored.
 */
package com.obviZo;

final class Audio272180$16 implements MetadataTask2.LoadCallback {

    final Audio272180 activity;
    final AudioItem item;

    Audio272180$16(final Audio272180 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackInfo2 trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = message;
        }
    }

}
