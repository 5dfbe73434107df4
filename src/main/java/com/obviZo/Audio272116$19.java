/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272116$19 implements Runnable {

	final Audio272116 owner;
	
	Audio272116$19(Audio272116 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
