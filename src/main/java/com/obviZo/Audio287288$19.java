package com.obviZo;

import android.widget.Toast;

final class Audio287288$19 implements Runnable
{
    final Audio287288 this$0;

    Audio287288$19(Audio287288 audio287288)
    {
        this$0 = audio287288;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed without showing dialog 2.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
