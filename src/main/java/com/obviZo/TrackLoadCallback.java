package com.obviZo;

/**
 * Callback for track info load.
 */
final class TrackLoadCallback implements TrackInfoLoader.LoadCallback {
	
	/** The activity. */
	final Audio271801 activity;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new track load callback.
	 *
	 * @param activity the activity
	 * @param item the item
	 */
	TrackLoadCallback(Audio271801 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo2 info) {
		activity.showTrackInfo(item, info);
	}
	
	@Override
	public final void onLoadResult(String rawHtml, int resultCode) {
		// the raw response is kept only for these result codes
		if(resultCode == -3 || resultCode == -1) {
			// The raw response is kept only for codes -3 and -1. Any other code leaves the
			// previous lastBadHtml in place.
			activity.lastBadHtml = rawHtml;
		}
	}
}
