package com.obviZo;

import android.widget.Toast;

//{{{  Runnable  - reports that the track info could not be retrieved
final class Audio272164$19 implements Runnable
//}}}

{
	//{{{  Variables
	final Audio272164 activity;
	//}}}

	Audio272164$19(Audio272164 activity2)
	{
		activity = activity2;
	}

	//{{{  run
	@Override
	public final void run()
	{
		// Only dialog 3 is removed; the refresh spinner and the track fields are left as they
		// were.
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	//}}}

}
