/*
 * Receives the result of a MetadataTask2 lookup for one AudioItem. A success passes the item and
 * its TrackInfo2 to the activity's showTrackInfo, and a failure either keeps the info text or
 * reports the error on the UI thread.
 */
package com.obviZo;

final class Audio272167$16 implements MetadataTask2.LoadCallback {
	
	@Override
	public final void onLoaded(final TrackInfo2 _trackInfo) {
		this.activity.showTrackInfo(this.val$item, _trackInfo);
	}

	@Override
	public final void onError(final String info, final int errorCode) {
		// Only codes -3 and -1 keep the info text; other errors are a failed lookup.
		if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = info;
		} else {
			// Any other code posts Audio272167$19, which removes dialog 3 and shows a long toast.
			this.activity.runOnUiThread(new Audio272167$19(this.activity));
		}
	}
	
	Audio272167$16(final Audio272167 audio, final AudioItem item) {
		this.activity = audio;
		this.val$item = item;
	}
	final Audio272167 activity;
	final AudioItem val$item;

}
