package com.obviZo;

final class Audio272151$17 implements MetadataListener {
  final Audio272151 this$0;
  
  final AudioItem item;
  
  Audio272151$17(Audio272151 audio, AudioItem item) {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and genre, so dialog 2 keeps no values from an earlier
    // item.
    if (trackInfo != null) {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    } 
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    // infoReady is set before showDialog(2), after all the info fields are filled.
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
  }
}
