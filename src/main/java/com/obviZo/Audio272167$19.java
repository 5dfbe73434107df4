/*
 * Run on the UI thread after a failed lookup: removes dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272167$19 implements Runnable {
	
	@Override
	public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio272167$19(Audio272167 audio) {
		this.activity = audio;
	}
	final Audio272167 activity;
}
