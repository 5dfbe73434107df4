package com.obviZo;

/**
 * The Class MetadataCallback.
 */
final class MetadataCallback implements MetadataListener {
	
	/** The activity. */
	final Audio271801 activity;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new metadata callback.
	 *
	 * @param activity the activity
	 * @param item the item
	 */
	MetadataCallback(Audio271801 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackInfo info) {
		activity.removeDialog(3);
		// The fields are reset first so nothing from a previous track survives in fields this
		// method does not set.
		activity.resetTrackInfo();
		
		activity.trackInfoTitle = item.title;
		
		// A null info gives empty strings rather than nulls for artist, album and year.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.hideTrackInfoProgress();
		activity.showDialog(2);
	}
}
