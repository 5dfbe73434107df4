package com.obviZo;

final class ShowTrackInfoTask implements Runnable {
	final Audio272119 outer;
	final AudioItem item;
	
	ShowTrackInfoTask(Audio272119 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}
	
	/**
	 * Shows only the title and description, with the other fields blanked. Here state is reset
	 * before the fields are set.
	 */
	@Override public final void run() {
		outer.removeDialog(3); 
		Audio272119.dismissLoadingDialog(outer);
		Audio272119.resetTrackInfoState(outer);
		outer.trackInfoTitle = item.title; 
		outer.trackInfoArtist = ""; 
		outer.trackInfoAlbum = ""; 
		outer.trackInfoYear = ""; 
		outer.trackInfoShoutcast = ""; 
		outer.trackInfoDescription = item.description;
		Audio272119.updateTrackInfoViews(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
