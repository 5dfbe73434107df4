/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; Audio272128$16
 * posts it on the UI thread for unlisted error codes.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272128$19
  implements Runnable
{
  final Audio272128 activity;
  
  Audio272128$19(Audio272128 paramAudio)
  {
    this.activity = paramAudio;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
