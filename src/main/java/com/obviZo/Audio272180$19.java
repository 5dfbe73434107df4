/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272180$19 implements Runnable {

    final Audio272180 activity;

    Audio272180$19(final Audio272180 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
