package com.obviZo;

final class Audio272151$16 implements MetadataTask2.LoadCallback {
  final Audio272151 this$0;
  final AudioItem item;
  
  Audio272151$16(Audio272151 audio, AudioItem item) {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo2) {
    this.this$0.showTrackInfo(this.item, trackInfo2);
  }
  
  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 record the message in lastBadHtml. Other codes are a failed
    // lookup.
    if (i == -3 || i == -1)
      this.this$0.lastBadHtml = s; 
    else
      this.this$0.runOnUiThread(new Audio272151$19(this.this$0));
  }
}
