/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272109$19
	implements Runnable
{

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio272109$19(Audio272109 audio272109)
	{
		super();
		outer = audio272109;
	}

	private final Audio272109 outer;
}
