package com.obviZo;

final class Audio287288$18 implements Runnable
{
    final Audio287288 this$0;
    final AudioItem item;

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the metadata callback,
     * access$5500 runs before the fields are set.
     */
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio287288$18(Audio287288 audio287288, AudioItem audioitem)
    {
        this$0 = audio287288;
        item = audioitem;
    }
}
