package com.obviZo;

final class Audio272135$16 implements MetadataTask2.LoadCallback {
    final Audio272135 outer;
	final AudioItem item;
	
    Audio272135$16(Audio272135 paramAudio272135, AudioItem item) {
        outer = paramAudio272135;
        this.item = item;
    } // cons

	@Override
	public final void onLoaded(TrackInfo2 result) {
			outer.showTrackInfo(item, result);
	} // onLoaded
	
	@Override
	public final void onError(String str, int code) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are a failed lookup.
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = str;
		} else {
			outer.runOnUiThread(new Audio272135$19(outer));
		} // if
	} // onError
	
} // Audio272135$16
