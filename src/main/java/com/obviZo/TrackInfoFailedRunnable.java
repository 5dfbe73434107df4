/*
 * Runnable that closes dialog 3 on the given activity and shows a long toast saying track info
 * could not be obtained.
 */
package com.obviZo;

import android.widget.Toast;

final class TrackInfoFailedRunnable
        implements Runnable {
    final Audio272147 outer;

    TrackInfoFailedRunnable(Audio272147 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
