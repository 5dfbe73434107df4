package com.obviZo;

/**
 * Bound to one activity and one item for a single metadata request.
 */
final class Audio272149$16 implements com.obviZo.MetadataTask2.LoadCallback
{
	final Audio272149 audio;
	final AudioItem item;

	Audio272149$16(Audio272149 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String badHtml, int exceptionCode) {
		// keep the returned text for codes -3 and -1; any other code is a failed lookup
		if ((exceptionCode == -3) || (exceptionCode == -1)) {
			audio.lastBadHtml = badHtml;
		} else {
			audio.runOnUiThread(new Audio272149$19(audio));
		}
	}
}
