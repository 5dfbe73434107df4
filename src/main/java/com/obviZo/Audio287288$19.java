/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched;
 * Audio287288$16.onError posts it for error codes other than -3 and -1.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio287288$19 implements Runnable
{
    final Audio287288 activity;

    Audio287288$19(Audio287288 audio287288)
    {
        activity = audio287288;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
