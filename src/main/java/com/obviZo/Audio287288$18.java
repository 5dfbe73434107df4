/*
 * Opens the track-info dialog (dialog 2) with only the item's title and description. It first
 * closes dialog 3, clears infoTask and pendingItem, and blanks the artist, album, year and
 * Shoutcast fields.
 */
package com.obviZo;

final class Audio287288$18 implements Runnable
{
    final Audio287288 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio287288$18(Audio287288 audio287288, AudioItem audioitem)
    {
        activity = audio287288;
        item = audioitem;
    }
}
