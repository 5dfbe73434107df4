/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272159$19 implements Runnable {
    final Audio272159 outer;

    Audio272159$19(Audio272159 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
