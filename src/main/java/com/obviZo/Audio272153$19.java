/*
 * Removes dialog 3 and shows a long toast; Audio272153$16 posts it for error codes other than -3
 * and -1.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272153$19
			implements java.lang.Runnable
		{
			final Audio272153 activity;

			@Override
			public final void run()
			{
				activity.removeDialog(3);
				Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}


			Audio272153$19(Audio272153 p1)
			{
				this.activity = p1;
			}
	}
