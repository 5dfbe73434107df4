package com.obviZo;

import android.widget.Toast;

final class Audio272125$19 implements Runnable {
    final Audio272125 this$0;

    Audio272125$19(Audio272125 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
