/*
 * Runnable that fills the activity's fields from one audio item without any metadata: tags and
 * comment are blanked, title and path come from the item, then dialog 2 opens.
 */
package com.obviZo;

final class Audio272182$18 implements Runnable
{
	Audio272182$18(Audio272182 activity, AudioItem audioItem)
	{
		audio=activity;
		item=audioItem;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio272182.access$5300(audio);
		Audio272182.access$5500(audio);
		audio.title = item.title;
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.comment = "";
		audio.path = item.path;
		Audio272182.access$5100(audio);
		audio.infoLoaded = true;
		audio.showDialog(2);
	}
	final Audio272182 audio;
	final AudioItem item;
}
