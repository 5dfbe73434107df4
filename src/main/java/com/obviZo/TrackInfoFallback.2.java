package com.obviZo;

/**
 * Shows track info from the item alone, with every metadata field blanked.
 */
final class TrackInfoFallback
    implements Runnable
{

    final Audio272215 owner;
    final AudioItem item;

    TrackInfoFallback(Audio272215 audio272215, AudioItem audioitem)
    {
        owner = audio272215;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Clears the same fields as the null-metadata path in TrackInfoMetadataListener, then
        // shows dialog 2.
        owner.removeDialog(3);
        Audio272215.access$5300(owner);
        Audio272215.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio272215.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
