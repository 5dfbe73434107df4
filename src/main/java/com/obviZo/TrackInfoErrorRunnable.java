package com.obviZo;

import android.widget.Toast;

/**
 * The Class TrackInfoErrorRunnable.
 */
final class TrackInfoErrorRunnable implements Runnable {
	
	/** The activity. */
	final Audio271801 activity;
	
	/**
	 * Instantiates a new track info error runnable.
	 *
	 * @param activity the activity
	 */
	 TrackInfoErrorRunnable(Audio271801 activity) {
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed first, so the toast is not shown behind it.
		activity.removeDialog(3);
		// Toast needs a thread with a Looper, so this must run on the main thread.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	
}
