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
    Audio272151.access$5300(this.this$0);
    Audio272151.access$5500(this.this$0);
    this.this$0.infoTitle = this.item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.item.path;
    Audio272151.access$5100(this.this$0);
    this.this$0.infoReady = true;
    this.this$0.showDialog(2);
  }
}
