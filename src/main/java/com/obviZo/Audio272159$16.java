/*
 * Callback for one metadata lookup: it hands the loaded track info to Audio272159.showTrackInfo
 * with the captured track, and stores the HTML content on the activity only for response codes -3
 * or -1.
 */
package com.obviZo;

final class Audio272159$16 implements MetadataTask2.LoadCallback {
    final Audio272159 outer;
    final AudioItem track;

    Audio272159$16(Audio272159 activity, AudioItem audioItem) {
        outer = activity;
        track = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        Audio272159.showTrackInfo(outer, track, trackInfo);
    }

    @Override
    public final void onHtmlLoaded(String content, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            outer.lastHtml = content;
        }
    }
}
