package com.obviZo;

final class Audio272119TrackLoadCallback implements MetadataTask2.LoadCallback {
	final Audio272119 outer;
	final AudioItem item;
	
	Audio272119TrackLoadCallback(Audio272119 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	@Override public final void onLoaded(TrackInfo2 info) {
		outer.showTrackInfo(item, info);
	}
	
	@Override public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the returned html on the activity; other errors are a failed
		// lookup.
		if (code == -3 || code == -1) {
			outer.lastBadHtml = html;
		} else {
			outer.runOnUiThread(new TrackInfoErrorTask(outer));
		}
	}
}
