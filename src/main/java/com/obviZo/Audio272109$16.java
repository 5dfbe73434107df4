package com.obviZo;

/**
 * Bound to one item; the result is passed to outer together with that item.
 */
final class Audio272109$16 implements Loader.DownloadListener {
	@Override
	public final void onResult(LoadResult result) {
		outer.processActivityResult(item, result);
	}

	@Override
	public final void onStatus(String html, int linkActivityErrorMessageId) {
		// Only codes -3 and -1 store the html; other codes leave lastBadHtml as it was.
		if (linkActivityErrorMessageId == -3 ||
				linkActivityErrorMessageId == -1)
			outer.lastBadHtml = html;
	}

	Audio272109$16(Audio272109 audio272109, AudioItem audioitem)
	{
		super();
		outer = audio272109;
		item = audioitem;
	}

	private final Audio272109 outer;
	private final AudioItem item;
}
