/*
 * Closes dialog 3 and shows unable_to_get_track_info as a long toast; Audio272140$16 posts it
 * through runOnUiThread.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272140$19
	implements Runnable
{

	Audio272140$19(Audio272140 ctx)
	{
		this.owner = ctx;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio272140 owner;
}
