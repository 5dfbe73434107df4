package com.obviZo;

final class Audio272167$16 implements MetadataTask2.LoadCallback {
	
	@Override
	public final void onLoaded(final TrackInfo2 _trackInfo) {
		// Hands the loaded info to the outer activity together with the captured item.
		this.this$0.showTrackInfo(this.val$item, _trackInfo);
	}

	@Override
	public final void onError(final String info, final int errorCode) {
		// Only codes -3 and -1 keep the info text; other errors are a failed lookup.
		if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = info;
		} else {
			this.this$0.runOnUiThread(new Audio272167$19(this.this$0));
		}
	}
	
	Audio272167$16(final Audio272167 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	final Audio272167 this$0;
	final AudioItem val$item;

}
