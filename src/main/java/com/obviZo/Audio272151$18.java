package com.obviZo;

final class Audio272151$18 implements Runnable {
  final Audio272151 this$0;
  
  final AudioItem item;
  
  Audio272151$18(Audio272151 audio, AudioItem item) {
    this.this$0 = audio;
    this.item = item;
  }
  
  /**
   * Fills only title and path and blanks the other fields, then shows dialog 2 just as the
   * listener does.
   */
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
