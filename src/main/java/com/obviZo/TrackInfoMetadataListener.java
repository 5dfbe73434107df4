/*
 * Fills the owner's track-info fields from a metadata result, clears the pending info task, then
 * removes dialog 3 and shows dialog 2. The title and description always come from the AudioItem
 * itself, and the Shoutcast text is always blanked.
 */
package com.obviZo;

final class TrackInfoMetadataListener
    implements MetadataListener
{

    final Audio272215 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio272215 audio272215, AudioItem audioitem)
    {
        owner = audio272215;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackmetadata)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving the values from a
        // previously shown item.
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
