package com.obviZo;

/**
 * Holds the Audio271809 and AudioItem it was made for. A successful load is passed on with that
 * item.
 */
final class Audio271809$16 implements PageDownloader.Listener {
  final Audio271809 audio;
  final AudioItem item;

  Audio271809$16(Audio271809 cx, AudioItem item) {
    audio = cx;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult r) {
    Audio271809.access$3300(audio, item, r);
  }

  @Override
  public final void onFailed(String html, int errCode) {
    // Only codes -3 and -1 keep the returned HTML. Other failures are ignored.
    if (errCode == -3 || errCode == -1) {
      audio.lastErrorHtml = html;
    }
  }
}
