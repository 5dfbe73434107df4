/*
 * Handles a metadata result: it closes dialog 3, clears the pending lookup on the activity, fills
 * the track-info fields from the metadata and the item, and opens dialog 2 with the scroll
 * position reset.
 */
package com.obviZo;

final class Audio272169$17
implements MetadataListener
{
  final Audio272169 activity;
  final AudioItem item;

  Audio272169$17(Audio272169 paramAudio272169, AudioItem paramAudioItem) {
    this.activity = paramAudio272169;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackInfo paramTrackInfo) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }
}
