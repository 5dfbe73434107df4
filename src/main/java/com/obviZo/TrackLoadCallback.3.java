package com.obviZo;

/**
 * Used by Audio272142 as a callback for track information download.
 */
final class TrackLoadCallback implements TrackInfoDownloader.LoadCallback {

	final AudioItem item;
	final Audio272142 owner;

	TrackLoadCallback(Audio272142 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(DownloadedTrackInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String html, int type) {
		// Only status types -3 and -1 store the HTML in the owner. All other types are ignored.
		if (type == -3 || type == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
