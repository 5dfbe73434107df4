package com.obviZo;

/**
 * Forwards a loaded track to its owner and remembers which page reported a bad status.
 */
final class TrackInfoLoadCallback
    implements MetadataTask2.LoadCallback
{

    final Audio272215 owner;
    final AudioItem item;

    TrackInfoLoadCallback(Audio272215 audio272215, AudioItem audioitem)
    {
        owner = audio272215;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        Audio272215.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 set lastBadPage. Every other status is ignored.
        if(i == -3 || i == -1)
            owner.lastBadPage = s;
    }
}
