package com.obviZo;

final class Audio272167$17 implements MetadataListener {
	
	@Override
	public final void onMetadata(final TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no metadata the fields become empty strings, never null.
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared; this path never fills Shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the dialog sees the flag already true.
        this.this$0.showingTrackInfo = true;
        this.this$0.gettingTrackInfoItem = null;
        this.this$0.showDialog(2);
	}

	Audio272167$17(final Audio272167 audio, final AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	final Audio272167 this$0;
	final AudioItem val$item;

}
