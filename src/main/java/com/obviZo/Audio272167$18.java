package com.obviZo;

final class Audio272167$18 implements Runnable {
	
	@Override
	public final void run() {
        // Same result as a metadata callback with null info, except access$5500 is called before
        // the fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // No metadata is available on this path, so these are always empty.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
	}

	Audio272167$18(final Audio272167 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	final Audio272167 this$0;
	final AudioItem val$item;

}
