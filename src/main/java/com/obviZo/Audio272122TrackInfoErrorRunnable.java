/*
 * Closes dialog 3 on the given Audio272122 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272122TrackInfoErrorRunnable implements Runnable {
    final Audio272122 audio;

    Audio272122TrackInfoErrorRunnable(Audio272122 audio) {
        this.audio = audio;
    }

	@Override
    public void run() {
        audio.removeDialog(3);
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}
}
