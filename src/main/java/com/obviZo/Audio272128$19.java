package com.obviZo;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be loaded.
 */
final class Audio272128$19
  implements Runnable
{
  final Audio272128 this$0;
  
  Audio272128$19(Audio272128 paramAudio)
  {
    this.this$0 = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
