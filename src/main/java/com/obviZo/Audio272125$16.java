package com.obviZo;

/**
 * Only reasons -3 and -1 keep the html in lastBadHtml; other reasons are a failed lookup.
 */
final class Audio272125$16 implements MetadataTask2.LoadCallback {
	final Audio272125 audio;
	final AudioItem item;

	Audio272125$16(Audio272125 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackInfo2 metadata) {
		audio.showTrackInfoLater(item, metadata);
	}

	@Override
	public final void onError(String html,
			int callbackReason) {

		if (callbackReason == -3) {
			
			audio.lastBadHtml = html;
	
		} else if (callbackReason == -1) {
			
			audio.lastBadHtml = html;
	
		} else {
			audio.runOnUiThread(new Audio272125$19(audio));
		}

	}

}
