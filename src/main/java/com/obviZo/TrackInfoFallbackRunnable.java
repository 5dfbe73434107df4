package com.obviZo;

/**
 * Runnable that fills in track info without fetched metadata: it clears the activity's pending
 * request and task, takes the title and description from the item, blanks the other fields, then
 * replaces dialog 3 with dialog 2.
 */
final class TrackInfoFallbackRunnable
        implements Runnable {
    final Audio272147 outer;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio272147 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset so dialog 2 opens at the top for the new item.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
