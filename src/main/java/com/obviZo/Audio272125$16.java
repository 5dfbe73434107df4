package com.obviZo;

/**
 * Only reasons -3 and -1 keep the html in lastBadHtml; other reasons are ignored.
 */
final class Audio272125$16 implements MetadataTask2.LoadCallback {
	final Audio272125 audio;
	final AudioItem item;

	Audio272125$16(Audio272125 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo2 metadata) {
		audio.gatherMissingSettings(item, metadata);
	}

	@Override
	public final void onMetadataError(String html,
			int callbackReason) {

		if (callbackReason == -3) {
			
			audio.lastBadHtml = html;
	
		} else if (callbackReason == -1) {
			
			audio.lastBadHtml = html;
	
		}

	}

}
