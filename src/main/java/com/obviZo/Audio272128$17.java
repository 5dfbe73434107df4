/*
 * Fills Audio272128's track-info fields from a MetadataListener result for one AudioItem, then
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the TrackInfo when there is one.
 */
package com.obviZo;

final class Audio272128$17 implements MetadataListener
{
	final Audio272128 activity;
	final AudioItem val$item;

	Audio272128$17(Audio272128 paramAudio, AudioItem paramAudioItem)
	{
		this.activity = paramAudio;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackInfo paramTrackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.infoTask = null;
		this.activity.trackInfoTitle = this.val$item.title;
		// A null TrackInfo still opens the dialog, with artist, album and year set to empty
		// strings.
		if (paramTrackInfo != null)
		{
			this.activity.trackInfoArtist = paramTrackInfo.artist;
			this.activity.trackInfoAlbum = paramTrackInfo.album;
			this.activity.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.val$item.description;
		// Each new result opens unscrolled.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.trackInfoItem = null;
		this.activity.showDialog(2);
	}
}
