/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio271808$19 implements Runnable {
    final Audio271808 activity;

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio271808$19(Audio271808 audio271808) {
        activity = audio271808;
    }
}
