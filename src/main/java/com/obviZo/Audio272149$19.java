/*
 * Posted to the UI thread on a failed lookup: removes dialog 3 and shows a long error toast.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272149$19
	implements Runnable
{
	final Audio272149 audio;

	Audio272149$19(Audio272149 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
