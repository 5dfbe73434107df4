/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; Audio272135$16
 * runs it on the UI thread.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272135$19 implements Runnable {
    final Audio272135 outer;
	
    Audio272135$19(Audio272135 paramAudio272135) {
        outer = paramAudio272135;
    } // cons
    
    @Override
    public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } // run
    
} // Audio272135$19
