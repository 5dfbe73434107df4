package com.obviZo;

/**
 * Fills the outer activity's track-info fields from loaded metadata, then opens dialog 2.
 */
final class Audio272128$17 implements MetadataListener
{
	final Audio272128 this$0;
	final AudioItem val$item;

	Audio272128$17(Audio272128 paramAudio, AudioItem paramAudioItem)
	{
		this.this$0 = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		this.this$0.removeDialog(3);
		this.this$0.infoTask = null;
		this.this$0.trackInfoTitle = this.val$item.title;
		if (paramTrackInfo != null)
		{
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			// Null metadata leaves artist, album and year as empty strings instead of null.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared on this path.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.trackInfoScrollY = 0;
		// showingTrackInfo is set before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoItem = null;
		this.this$0.showDialog(2);
	}
}
