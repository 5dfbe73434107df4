package com.obviZo;

final class TrackLoadCallback implements MetadataTask2.LoadCallback {
	final Audio272119 outer;
	final AudioItem item;
	
	TrackLoadCallback(Audio272119 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void onLoaded(TrackInfo2 info) {
		Audio272119.showTrackInfo(outer, item, info);
	}
	
	@Override public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html on the activity; other errors are dropped.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		}
	}
}
