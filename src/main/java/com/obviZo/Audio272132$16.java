package com.obviZo;

/**
 * Callback for TrackInfoFetcher that forwards loaded info to the activity.
 */
final class Audio272132$16
  implements TrackInfoFetcher.LoadCallback
{
  final Audio272132 audio;
  final AudioItem item;
  
  Audio272132$16(Audio272132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo)
  {
    Audio272132.access$3300(this.audio, this.item, trackInfo);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // The HTML is kept only for codes -3 and -1. Other error codes are dropped.
    if ((code == -3) || (code == -1)) {
      this.audio.lastTrackInfoHtml = html;
    }
  }
}
