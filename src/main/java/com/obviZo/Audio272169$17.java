package com.obviZo;

/**
 * Fills the track info fields for one item from a loaded TrackInfo and switches from dialog 3 to
 * dialog 2.
 */
final class Audio272169$17
implements MetadataListener
{
  final Audio272169 this$0;
  final AudioItem item;

  Audio272169$17(Audio272169 paramAudio272169, AudioItem paramAudioItem) {
    this.this$0 = paramAudio272169;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onMetadata(TrackInfo paramTrackInfo) {
    // Dialog 3 is removed and further loading stopped before the results go into dialog 2.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = item.title;
    if (paramTrackInfo != null) {
      this.this$0.trackInfoArtist = paramTrackInfo.artist;
      this.this$0.trackInfoAlbum = paramTrackInfo.album;
      this.this$0.trackInfoYear = paramTrackInfo.year;
    }
    else {
      // With no TrackInfo, artist, album and year are blanked so values from an earlier track do
      // not show.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast text is always cleared on this path.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
