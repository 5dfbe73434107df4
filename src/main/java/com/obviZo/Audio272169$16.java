package com.obviZo;

/**
 * Listener for one item's download. It forwards the result to the activity's track info display.
 */
final class Audio272169$16
implements MetadataTask2.LoadCallback
{
  final Audio272169 activity;
  final AudioItem item;

  Audio272169$16(Audio272169 paramAudio272169, AudioItem paramAudioItem) {
    this.activity = paramAudio272169;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 paramLoadResult) {
    this.activity.showTrackInfo(item, paramLoadResult);
  }
  
  @Override
  public final void onError(String paramString, int paramInt) {
    // Only error codes -3 and -1 keep the text in lastHtml; any other code is a failed lookup.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastHtml = paramString;
    else
      this.activity.runOnUiThread(new Audio272169$19(this.activity));
  }
}
