/*
 * Receives fetched TrackInfo for an item, closes dialog 3, clears the info task and pending item,
 * copies artist, album and year into the activity while taking title and description from the
 * item, and opens dialog 2.
 */
package com.obviZo;

final class TrackInfoLoadedListener
        implements MetadataListener {
    final Audio272147 outer;
    final AudioItem item;

    TrackInfoLoadedListener(Audio272147 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result blanks the metadata fields instead of failing, so dialog 2 still opens
        // with the item's own title and description.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is cleared whatever the result, so no value from a previous item is
        // carried over.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
