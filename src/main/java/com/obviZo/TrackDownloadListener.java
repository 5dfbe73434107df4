/*
 * Receives TrackInfoDownloader results for one AudioItem. On success it hands the item and the
 * TrackInfo2 to Audio272122.access$3300; on error it stores the response text in lastBadHtml for
 * codes -3 and -1 and ignores all other codes.
 */
package com.obviZo;

final class TrackDownloadListener 
	implements TrackInfoDownloader.LoadCallback {

    final Audio272122 audio;
    final AudioItem item;

	TrackDownloadListener(Audio272122 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void download(TrackInfo2 trackInfo) {
		Audio272122.access$3300(audio, item, trackInfo);
	}

	@Override
	public final void onError(String response, int code) {
		// keep the response only for these two error codes
		if (code == -3 || code == -1) {
			audio.lastBadHtml = response;
		}
	}
}
