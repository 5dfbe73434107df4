package com.obviZo;

/**
 * Routes the download result for one item back to the Audio272184 instance that requested it.
 */
final class Audio272184$16
implements MetadataTask2.LoadCallback
{
	Audio272184$16(Audio272184 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 loadResult) {
		audio.showTrackInfo(item, loadResult);
	}
	
	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned HTML; all other errors are a failed lookup.
		if ((error == -3) || 
			(error == -1)) 
			audio.lastBadHtml = html;
		else
			audio.runOnUiThread(new Audio272184$19(audio));
	}
	
	Audio272184 audio;
	AudioItem item;
}
