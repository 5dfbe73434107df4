package com.obviZo;

import android.widget.Toast;

/**
 * Run through runOnUiThread when a track-info lookup fails: removes dialog 3 and shows a long
 * toast.
 */
final class Audio272184$19
implements Runnable
{
	Audio272184$19(Audio272184 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private Audio272184 audio;
}
