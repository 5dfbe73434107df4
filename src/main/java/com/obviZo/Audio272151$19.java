/*
 * Run on the UI thread by the metadata error callback; it closes dialog 3 and shows a long toast
 * with the unable-to-get-track-info text.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272151$19 implements Runnable {
  final Audio272151 activity;
  
  Audio272151$19(Audio272151 audio) {
    this.activity = audio;
  }
  
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
