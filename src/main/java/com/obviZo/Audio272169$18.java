/*
 * Takes the same steps as the metadata listener but with no metadata: it shows dialog 2 with only
 * the item's title and description, after closing dialog 3 and clearing the pending lookup.
 */
package com.obviZo;

final class Audio272169$18
implements Runnable
{
  final Audio272169 activity;
  final AudioItem item;

  Audio272169$18(Audio272169 paramAudio272169, AudioItem paramAudioItem) {
    this.activity = paramAudio272169;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
