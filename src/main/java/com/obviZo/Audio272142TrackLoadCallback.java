package com.obviZo;

/**
 * Used by Audio272142 as a callback for track information download.
 */
final class Audio272142TrackLoadCallback implements MetadataTask2.LoadCallback {

	final AudioItem item;
	final Audio272142 owner;

	Audio272142TrackLoadCallback(Audio272142 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackInfo2 result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int type) {
		// Only status types -3 and -1 store the HTML in the owner. All other types are a failed
		// lookup.
		if (type == -3 || type == -1) {
			owner.lastBadHtml = html;
		} else {
			owner.runOnUiThread(new TrackInfoErrorToast(owner));
		}
	}
	
}
