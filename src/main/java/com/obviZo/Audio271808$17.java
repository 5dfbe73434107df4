/*
 * Fills the activity's track fields from loaded metadata for one item, then refreshes them and
 * shows dialog 2 in place of dialog 3.
 */
package com.obviZo;

final class Audio271808$17 implements MetadataListener {
    final Audio271808 activity;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Audio271808.clearTrackInfo(activity);
        // Path and title always come from the item, whether or not metadata was found.
        activity.filePath = item.path;
        // A null result still completes, with artist, album and genre set to empty strings.
        if (trackinfo != null) {
            activity.artist = trackinfo.artist;
            activity.album = trackinfo.album;
            activity.genre = trackinfo.genre;
        } else {
            activity.artist = "";
            activity.album = "";
            activity.genre = "";
        }
        activity.comment = "";
        activity.title = item.title;
        Audio271808.refreshTrackInfo(activity);
        activity.infoLoaded = true;
        Audio271808.hideProgress(activity);
        activity.showDialog(2);
    }

    Audio271808$17(Audio271808 audio271808, AudioItem audioitem) {
        activity = audio271808;
        item = audioitem;
    }
}
