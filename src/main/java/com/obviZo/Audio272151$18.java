/*
 * Fallback that fills the same track-info fields as the metadata path, but with artist, album,
 * year and shoutcast left blank and only the item's title and description used, then swaps dialog
 * 3 for dialog 2.
 */
package com.obviZo;

final class Audio272151$18 implements Runnable {
  final Audio272151 activity;
  
  final AudioItem item;
  
  Audio272151$18(Audio272151 audio, AudioItem item) {
    this.activity = audio;
    this.item = item;
  }
  
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
