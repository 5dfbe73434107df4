/*
 * Passes the result of one item's metadata lookup back to its Audio272215 owner. A successful load
 * goes to showTrackInfo, while an error either records the page string or posts an error runnable
 * to run on the UI thread.
 */
package com.obviZo;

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
    public final void onLoaded(TrackInfo2 trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 set lastBadPage. Every other status is a failed lookup.
        if(i == -3 || i == -1)
            owner.lastBadPage = s;
        else
            owner.runOnUiThread(new Audio272215TrackInfoErrorRunnable(owner));
    }
}
