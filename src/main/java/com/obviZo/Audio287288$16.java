package com.obviZo;

/**
 * Callback for one item's track info fetch.
 */
final class Audio287288$16 implements MetadataTask2.LoadCallback
{
    final Audio287288 activity;
    final AudioItem item;

    Audio287288$16(Audio287288 audio287288, AudioItem audioitem)
    {
        activity = audio287288;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackInfo2 trackinfo2)
    {
        activity.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the text in lastHtml; other failures are a failed lookup.
        if (i == -3 || i == -1)
        {
            activity.lastHtml = s;
        }
        else
        {
            activity.runOnUiThread(new Audio287288$19(activity));
        }
    }
}
