package com.obviZo;

/**
 * Bound to one AudioItem. On success, the item and the loaded info go to audio.
 */
final class Audio272107$16 implements MetadataTask2.LoadCallback
{
	final Audio272107 audio;
	
	Audio272107$16(Audio272107 aaudio, AudioItem aitem)
	{
		audio = aaudio;
		item = aitem;
	}

	final AudioItem item;
	
	@Override
	public void onLoaded(TrackInfo2 info)
	{
		audio.showTrackInfo(item, info);
	}
	
	@Override
	public void onError(String message, int status)
	{
		// Only these error codes keep the message.
		if (status == -3 || status == -1)
		{
			// Other statuses are a failed lookup. lastBadHtml keeps the last matching message
			// until another replaces it.
			audio.lastBadHtml = message;
		}
		else
		{
			audio.runOnUiThread(new Audio272107$19(audio));
		}
	}
}
