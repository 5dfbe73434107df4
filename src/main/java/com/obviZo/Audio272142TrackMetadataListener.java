/*
 * Runs when a track's metadata arrives: it closes dialog 3, copies the item's title and
 * description and the metadata's artist, album and year into the owner's track-info fields, then
 * opens dialog 2 scrolled to the top.
 */
package com.obviZo;

/**
 * Used by Audio272142 to show the track info dialog once the
 * metadata of a track has been retrieved.
 *
 */
final class Audio272142TrackMetadataListener implements MetadataListener {

	final AudioItem item;
	final Audio272142 owner;

	Audio272142TrackMetadataListener(Audio272142 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
    @Override
    public final void onMetadata(TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // only the item's own text.
        if (info != null) {
        	owner.trackInfoArtist = info.artist;
    		owner.trackInfoAlbum = info.album;
    		owner.trackInfoYear = info.year;
        } else {
        	owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
        }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
    	owner.trackInfoItem = null;
		owner.showDialog(2);
    }
	
}
