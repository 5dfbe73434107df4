package com.obviZo;

import android.widget.Toast;

final class Audio272151$19 implements Runnable {
  final Audio272151 this$0;
  
  Audio272151$19(Audio272151 audio) {
    this.this$0 = audio;
  }
  
  public final void run() {
    this.this$0.removeDialog(3);
    // Dialog 3 is removed without showing the info dialog. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
