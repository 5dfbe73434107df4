package com.obviZo;

/**
 * Shows track info using only the item's own title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio272128$18
  implements Runnable
{
  final Audio272128 this$0;
  final AudioItem val$item;
  
  Audio272128$18(Audio272128 paramAudio, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Dialog 3 is removed before the fields are set and dialog 2 is shown.
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
