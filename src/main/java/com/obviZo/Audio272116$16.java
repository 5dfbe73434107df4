package com.obviZo;

/**
 * keeps the page HTML for two result codes and hands loaded results to the owner
 */
final class Audio272116$16 implements Loader.DownloadListener {
	
	final Audio272116 owner;

	final AudioItem item;
	
	Audio272116$16(Audio272116 owner1, AudioItem item1) {
		owner = owner1;
		item = item1;
	}

	@Override
	public final void onLoaded(LoadResult loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onResponse(String html, int loadResult) {
		// only results -3 and -1 store the HTML; other codes leave lastBadHtml as it was
		if (loadResult == -3 || -1 == loadResult) {
			owner.lastBadHtml = html;
		}
	}

}
