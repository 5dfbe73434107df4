package com.obviZo;

/**
 * Holds the Audio271809 and AudioItem it was made for. A successful load is passed on with that
 * item.
 */
final class Audio271809$16 implements MetadataTask2.LoadCallback {
  final Audio271809 audio;
  final AudioItem item;

  Audio271809$16(Audio271809 cx, AudioItem item) {
    audio = cx;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackInfo2 r) {
    audio.showTrackInfo(item, r);
  }

  @Override
  public final void onError(String html, int errCode) {
    // Only codes -3 and -1 keep the returned HTML. Other failures are a failed lookup.
    if (errCode == -3 || errCode == -1) {
      audio.lastErrorHtml = html;
    } else {
      audio.runOnUiThread(new Audio271809$19(audio));
    }
  }
}
