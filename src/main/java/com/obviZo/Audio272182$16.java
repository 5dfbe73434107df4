/*
 * Callback for one metadata load, tied to one activity and one audio item: a success passes the
 * item and its track info to Audio272182.access$3300, and only error codes -3 and -1 store their
 * message on the activity.
 */
package com.obviZo;

final class Audio272182$16 implements MetadataTask2.LoadCallback
{
	Audio272182$16(final Audio272182 activity, AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	@Override
	public final void onLoaded(TrackInfo2 trackInfo)
	{
		Audio272182.access$3300(audio, item, trackInfo);
	}
	@Override
	public final void onError(String errMsg, int errCode)
	{
		if(errCode == -3 || errCode == -1)
		{
			audio.errorText = errMsg;
		}
	}
	final Audio272182 audio;
	final AudioItem item;
}
