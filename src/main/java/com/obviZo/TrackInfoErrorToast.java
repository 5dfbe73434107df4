package com.obviZo;

import android.widget.Toast;

/**
 * Used by Audio272142 to report that track information
 * could not be retrieved.
 * 
 */
final class TrackInfoErrorToast implements Runnable {

	final Audio272142 owner;
	
	TrackInfoErrorToast(Audio272142 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Only dialog 3 is removed on this path, and dialog 2 is never shown.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
