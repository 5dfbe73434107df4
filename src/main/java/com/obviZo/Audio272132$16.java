package com.obviZo;

/**
 * Callback for TrackInfoFetcher that forwards loaded info to the activity.
 */
final class Audio272132$16
  implements MetadataTask2.LoadCallback
{
  final Audio272132 audio;
  final AudioItem item;
  
  Audio272132$16(Audio272132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo2 trackInfo)
  {
    this.audio.showTrackInfo(this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // The HTML is kept only for codes -3 and -1. Other error codes are a failed lookup.
    if ((code == -3) || (code == -1)) {
      this.audio.lastTrackInfoHtml = html;
    } else {
      this.audio.runOnUiThread(new Audio272132$19(this.audio));
    }
  }
}
