package com.obviZo;

/**
 * Shows dialog 2 with only the item's title and description. Every other field is blank.
 */
final class Audio272169$18
implements Runnable
{
  final Audio272169 this$0;
  final AudioItem item;

  Audio272169$18(Audio272169 paramAudio272169, AudioItem paramAudioItem) {
    this.this$0 = paramAudio272169;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    // Dialog 3 is removed and loading stopped first, as on the success path.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
