/*
 * Shows dialog 2 for one item with just its path and title, every other track field emptied.
 */
package com.obviZo;

final class Audio271808$18 implements Runnable {
    final Audio271808 activity;
    final AudioItem item;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio271808.clearTrackInfo(activity);
        // Progress is hidden before the fields change, whereas the metadata listener hides it
        // after refreshing.
        Audio271808.hideProgress(activity);
        activity.filePath = item.path;
        activity.artist = "";
        activity.album = "";
        activity.genre = "";
        activity.comment = "";
        activity.title = item.title;
        Audio271808.refreshTrackInfo(activity);
        activity.infoLoaded = true;
        activity.showDialog(2);
    }

    Audio271808$18(Audio271808 audio271808, AudioItem audioitem) {
        activity = audio271808;
        item = audioitem;
    }
}
