/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio271800$19 implements Runnable {
   final Audio271800 activity;


   Audio271800$19(Audio271800 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
