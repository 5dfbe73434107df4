/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; Audio272169$16
 * posts this to the UI thread for error codes other than -3 and -1.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272169$19
implements Runnable
{
  final Audio272169 activity;

  Audio272169$19(Audio272169 paramAudio272169) {
    this.activity = paramAudio272169;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
