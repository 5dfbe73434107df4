package com.obviZo;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info is unavailable.
 */
final class Audio271797$19 implements Runnable {

    final Audio271797 activity;

    Audio271797$19(Audio271797 audio271797) {
        activity = audio271797;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed here as on the success paths, so it never stays open after a
        // failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
