/*
 * Runnable that opens the track-info dialog with only the item's title and description, blanking
 * every other field and resetting the scroll position.
 */
package com.obviZo;

final class Audio271800$18 implements Runnable {
   final Audio271800 activity;
   final AudioItem val$item;


   Audio271800$18(Audio271800 audio, AudioItem item) {
      this.activity = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.val$item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.val$item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
