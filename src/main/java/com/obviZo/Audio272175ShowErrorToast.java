/*
 * Closes dialog 3 and shows a long toast saying track info could not be loaded; the load
 * listener's error path posts it through runOnUiThread.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272175ShowErrorToast implements Runnable {

	final Audio272175 outer;
	
	Audio272175ShowErrorToast(final Audio272175 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
