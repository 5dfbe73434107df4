/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272107$19 implements Runnable
{
	final Audio272107 audio;
	
	Audio272107$19(Audio272107 aaudio)
	{
		audio = aaudio;
	}

	@Override
	public void run()
	{
	    audio.removeDialog(3);
        Toast
          .makeText(audio,
                    R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG)
          .show();
	}
}
