/*
 * Fills the activity's track info fields from the item and its metadata, then removes dialog 3 and
 * shows dialog 2 with the result.
 */
package com.obviZo;

final class Audio272180$17 implements MetadataListener {

    final Audio272180 activity;
    final AudioItem item;

    Audio272180$17(final Audio272180 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackInfo metadata) {
        activity.removeDialog(3);
        Audio272180.resetTrackInfo(activity);
        activity.trackInfoTitle = item.title;

        // Null metadata still opens the dialog, with empty artist, album and year and the item's
        // title and description.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        // Shoutcast data never comes from this listener, so it is always cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio272180.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Audio272180.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

}
