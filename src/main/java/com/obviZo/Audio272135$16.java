package com.obviZo;

final class Audio272135$16 implements Loader.DownloadListener {
    final Audio272135 outer;
	final AudioItem item;
	
    Audio272135$16(Audio272135 paramAudio272135, AudioItem item) {
        outer = paramAudio272135;
        this.item = item;
    } // cons

	@Override
	public final void onLoaded(LoadResult result) {
			outer.onLoaded(item, result);
	} // onLoaded
	
	@Override
	public final void onError(String str, int code) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
		if ((code == -3) || (code == -1)) {
			outer.lastBadHtml = str;
		} // if
	} // onError
	
} // Audio272135$16
