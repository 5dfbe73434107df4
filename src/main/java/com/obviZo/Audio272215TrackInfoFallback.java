/*
 * Fallback that opens the track-info dialog with only the item's own title and description,
 * blanking artist, album, year and Shoutcast text. It also clears the pending info task and item,
 * then removes dialog 3 and shows dialog 2.
 */
package com.obviZo;

final class Audio272215TrackInfoFallback
    implements Runnable
{

    final Audio272215 owner;
    final AudioItem item;

    Audio272215TrackInfoFallback(Audio272215 audio272215, AudioItem audioitem)
    {
        owner = audio272215;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the new info opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
