/*
 * Runnable that closes dialog 3 and shows a long toast saying that track info could not be
 * obtained.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272182$19 implements Runnable
{
	Audio272182$19(Audio272182 activity)
	{
		audio = activity;
	}
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio272182 audio;
}
