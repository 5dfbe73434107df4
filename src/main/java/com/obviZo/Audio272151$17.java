package com.obviZo;

final class Audio272151$17 implements MetadataListener {
  final Audio272151 this$0;
  
  final AudioItem item;
  
  Audio272151$17(Audio272151 audio, AudioItem item) {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    Audio272151.access$5300(this.this$0);
    this.this$0.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and genre, so dialog 2 keeps no values from an earlier
    // item.
    if (trackInfo != null) {
      this.this$0.infoArtist = trackInfo.artist;
      this.this$0.infoAlbum = trackInfo.album;
      this.this$0.infoGenre = trackInfo.genre;
    } else {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    } 
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audio272151.access$5100(this.this$0);
    // infoReady is set before showDialog(2), after all the info fields are filled.
    this.this$0.infoReady = true;
    Audio272151.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
