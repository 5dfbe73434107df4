package com.obviZo;

final class Audio272175TrackInfoLoadListener implements MetadataTask2.LoadCallback {

	final Audio272175 outer;
	final AudioItem item;
	
	Audio272175TrackInfoLoadListener(final Audio272175 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final TrackInfo2 result) {
	
		this.outer.showDialog(this.item, result);
	
	}

	@Override
	public final void onError(final String contentString, final int responseCode) {
	
		// Only response codes -3 and -1 keep the returned content in lastBadHtml. Any other
		// failure is a failed lookup.
		switch (responseCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = contentString;
				break;
			default:
				this.outer.runOnUiThread(new Audio272175ShowErrorToast(this.outer));
				break;
		}
	
	}

}
