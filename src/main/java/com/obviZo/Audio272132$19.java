/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be got.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272132$19
  implements Runnable
{
  final Audio272132 audio;
  
  Audio272132$19(Audio272132 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
