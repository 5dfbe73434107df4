/*
 * Listens for the result of a track-info lookup for one item. When metadata arrives, it closes
 * dialog 3, clears infoTask and pendingItem, and fills the activity's track-info fields from the
 * item and the metadata. It then opens dialog 2 with the scroll position reset to the top.
 */
package com.obviZo;

final class Audio287288$17 implements MetadataListener
{
    final Audio287288 activity;
    final AudioItem item;

    Audio287288$17(Audio287288 audio287288, AudioItem audioitem)
    {
        activity = audio287288;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;

        // Null metadata blanks artist, album and year, so the dialog shows only the item's title
        // and description.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
