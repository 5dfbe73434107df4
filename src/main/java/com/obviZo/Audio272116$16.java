package com.obviZo;

/**
 * keeps the page HTML for two result codes and hands loaded results to the owner
 */
final class Audio272116$16 implements MetadataTask2.LoadCallback {
	
	final Audio272116 owner;

	final AudioItem item;
	
	Audio272116$16(Audio272116 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onLoaded(TrackInfo2 loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String html, int loadResult) {
		// only results -3 and -1 store the HTML; other codes are a failed lookup and leave
		// lastBadHtml as it was
		if (loadResult == -3 || -1 == loadResult) {
			owner.lastBadHtml = html;
		} else {
			owner.runOnUiThread(new Audio272116$19(owner));
		}
	}

}
