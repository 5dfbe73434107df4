package com.obviZo;

/**
 * Download listener for a track's info; on success it shows the info dialog for the captured item.
 */
final class Audio271799$16 implements MetadataTask2.LoadCallback {
	final Audio271799 outer;
	final AudioItem val$item;
	Audio271799$16(Audio271799 audio271799, AudioItem audioitem){
		outer=audio271799;
		val$item=audioitem;
	}

	@Override
	public final void onLoaded(TrackInfo2 loadResult) {
		outer.showTrackInfoDialog(val$item, loadResult);
	}
	
	@Override
	public final void onError(String errorText, int id) {
		// Only error ids -3 and -1 keep the error text in lastHtml; other errors are a failed lookup.
		if(id == -3 || id == -1)
			outer.lastHtml = errorText;
		else
			outer.runOnUiThread(new Audio271799$19(outer));
	}
	
}
