/*
 * Fallback that shows dialog 2 with only the item's title and description, after closing dialog 3
 * and clearing the pending task and item; artist, album, year and shoutcast are set to empty
 * strings.
 */
package com.obviZo;

final class Audio272113$18 implements Runnable {
    final Audio272113 activity;
    final AudioItem item;

    Audio272113$18(Audio272113 audio272113, AudioItem audioItem) {
        activity = audio272113;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position is reset so the dialog opens at the top rather than where an earlier
        // track's info was left.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
