/*
 * Runnable that fills the activity's info fields from the AudioItem's title and description alone,
 * blanks the other fields, refreshes the track view, marks the info as shown and shows dialog 2.
 */
package com.obviZo;

final class ShowTrackInfoTask implements Runnable
{
	ShowTrackInfoTask(Audio271794 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio271794.clearLoadingState(audio);
		Audio271794.resetTrackInfo(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio271794.refreshTrackView(audio);
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}

	private final Audio271794 audio;
	private final AudioItem item;
}
