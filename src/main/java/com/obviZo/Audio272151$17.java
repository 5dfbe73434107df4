/*
 * Metadata callback that closes dialog 3, clears the pending task and item, fills the activity's
 * track-info fields and then shows dialog 2. Artist, album and year come from the TrackInfo, or
 * become empty strings when it is null. Title and description always come from the item, and the
 * scroll position resets to 0.
 */
package com.obviZo;

final class Audio272151$17 implements MetadataListener {
  final Audio272151 activity;
  
  final AudioItem item;
  
  Audio272151$17(Audio272151 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } 
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
