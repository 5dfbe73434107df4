package com.obviZo;

final class Audio272175TrackInfoLoadListener implements Loader.DownloadListener {

	final Audio272175 outer;
	final AudioItem item;
	
	Audio272175TrackInfoLoadListener(final Audio272175 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(final LoadResult result) {
	
		this.outer.showTrackInfo(this.item, result);
	
	}

	@Override
	public final void onFailed(final String contentString, final int responseCode) {
	
		// Only response codes -3 and -1 keep the returned content in lastBadHtml. Any other
		// failure is ignored.
		switch (responseCode) {
			case -3:
			case -1:
				this.outer.lastBadHtml = contentString;
				break;
		}
	
	}

}
