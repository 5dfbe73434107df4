package com.obviZo;

final class Audio272151$16 implements MetadataTask2.LoadCallback {
  final Audio272151 activity;
  final AudioItem item;
  
  Audio272151$16(Audio272151 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo2) {
    this.activity.showTrackInfo(this.item, trackInfo2);
  }
  
  @Override
  public final void onError(String s, int i) {
    // Only error codes -3 and -1 record the message in lastBadHtml. Other codes are a failed
    // lookup.
    if (i == -3 || i == -1)
      this.activity.lastBadHtml = s; 
    else
      this.activity.runOnUiThread(new Audio272151$19(this.activity));
  }
}
