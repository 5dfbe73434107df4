package com.obviZo;

/**
 * The Class ShowBasicInfoRunnable.
 */
final class ShowBasicInfoRunnable implements Runnable {
	
	/** The activity. */
	final Audio271801 activity;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new show basic info runnable.
	 *
	 * @param activity the activity
	 * @param item the item
	 */
	ShowBasicInfoRunnable(Audio271801 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.hideTrackInfoProgress();
		// Only the title and description come from the item. The other fields are blanked so no
		// earlier track info stays on screen.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
