/*
 * Removes dialog 3 on the activity and shows a long toast saying track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio272119 outer;
	
	TrackInfoErrorTask(Audio272119 audio) {
		outer = audio;
	}
	
	@Override public final void run() {
		outer.removeDialog(3); 
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
