/*
 * Metadata callback: it closes dialog 3, clears the pending track-info task and item, fills the
 * activity's track-info fields from the item and the returned metadata, resets the scroll position
 * and then shows dialog 2.
 */
package com.obviZo;

final class Audio272113$17 implements MetadataListener {
    final Audio272113 activity;
    final AudioItem item;

    Audio272113$17(Audio272113 audio272113, AudioItem audioItem) {
        activity = audio272113;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // dialog shows blanks instead of missing values.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
    }
}
