/*
 * Runnable for one audio item that closes dialog 3, clears the pending task and item, and shows
 * dialog 2 with only the item's title and description, leaving every other track-info field empty.
 */
package com.obviZo;

final class Audio271809$18 implements Runnable {
  final Audio271809 audio;
  final AudioItem item;

  Audio271809$18(Audio271809 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.pendingItem = null;

    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
