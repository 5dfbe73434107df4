/*
 * Runnable that removes dialog 3 from the given Audio271794 and shows a long toast saying track
 * info is unavailable.
 */
package com.obviZo;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable
{
	ShowTrackInfoErrorTask(Audio271794 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio271794 audio;
}
