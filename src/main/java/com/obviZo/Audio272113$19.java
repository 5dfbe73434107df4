/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; Audio272113$16 posts it
 * to the UI thread for error codes other than -3 and -1.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272113$19 implements Runnable {
    final Audio272113 activity;

    Audio272113$19(Audio272113 audio272113) {
        activity = audio272113;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
