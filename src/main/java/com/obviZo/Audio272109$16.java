package com.obviZo;

/**
 * Bound to one item; the result is passed to outer together with that item.
 */
final class Audio272109$16 implements MetadataTask2.LoadCallback {
	@Override
	public final void onLoaded(TrackInfo2 result) {
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int linkActivityErrorMessageId) {
		// Only codes -3 and -1 store the html; other codes are a failed lookup and leave
		// lastBadHtml as it was.
		if (linkActivityErrorMessageId == -3 ||
				linkActivityErrorMessageId == -1)
			outer.lastBadHtml = html;
		else
			outer.runOnUiThread(new Audio272109$19(outer));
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
