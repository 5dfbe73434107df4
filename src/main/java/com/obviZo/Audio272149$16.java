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
	public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
		Audio272149.showTrackInfo(audio, item, trackInfo);
	}

	@Override
	public final void onLoadError(String badHtml, int exceptionCode) {
		// keep the returned text for codes -3 and -1
		if ((exceptionCode == -3) || (exceptionCode == -1)) {
			audio.lastBadHtml = badHtml;
		}
	}
}
