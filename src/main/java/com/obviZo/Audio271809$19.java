/*
 * Runnable that closes dialog 3 and shows a long toast saying track information could not be
 * obtained.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio271809$19 implements Runnable {
  final Audio271809 audio;

  Audio271809$19(Audio271809 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
  }
}
