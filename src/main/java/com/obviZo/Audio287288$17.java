package com.obviZo;

final class Audio287288$17 implements MetadataListener
{
    final Audio287288 this$0;
    final AudioItem item;

    Audio287288$17(Audio287288 audio287288, AudioItem audioitem)
    {
        this$0 = audio287288;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result still shows dialog 2, with
     * artist, album and year left blank, while the title and description come from the item.
     */
    @Override
    public final void onMetadata(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = item.title;

        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
