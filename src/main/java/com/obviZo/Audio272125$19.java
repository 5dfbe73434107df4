/*
 * Posted to the UI thread when a metadata lookup fails; it closes dialog 3 and shows a long
 * unable-to-get-track-info toast.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272125$19 implements Runnable {
    final Audio272125 activity;

    Audio272125$19(Audio272125 audio) {
        this.activity = audio;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
