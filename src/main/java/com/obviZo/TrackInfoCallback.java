/*
 * MetadataListener that fills the activity's info fields from fetched TrackInfo plus the item's
 * title and description, then refreshes the track view, marks the info as shown and shows dialog
 * 2.
 */
package com.obviZo;

final class TrackInfoCallback implements MetadataListener
{
	TrackInfoCallback(Audio271794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		audio.removeDialog(3);
		Audio271794.clearLoadingState(audio);
		audio.infoTitle = item.title;
		// A null info is accepted and handled as no metadata, leaving artist, album and genre
		// empty.
		if (info != null)
		{
			audio.infoArtist = info.artist;
			audio.infoAlbum = info.album;
			audio.infoGenre = info.genre;
		}
		else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio271794.refreshTrackView(audio);
		audio.trackInfoShown = true;
		Audio271794.resetTrackInfo(audio);
		audio.showDialog(2);
	}

	private final Audio271794 audio;
	private final AudioItem item;
}
