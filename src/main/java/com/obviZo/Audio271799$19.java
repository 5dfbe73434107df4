/*
 * Closes progress dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio271799$19 implements Runnable {
	final Audio271799 outer;
	Audio271799$19(Audio271799 audio) {
		outer=audio;
	}

	@Override
	public final void run() {
		// track info progress dialog
		outer.removeDialog(3);
		Toast.makeText(outer,  R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
