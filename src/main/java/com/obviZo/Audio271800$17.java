/*
 * Metadata callback that closes dialog 3, clears the pending task and item, and fills the
 * activity's track-info fields from the item and the result before showing dialog 2.
 */
package com.obviZo;

final class Audio271800$17 implements MetadataListener {
   final Audio271800 activity;
   final AudioItem val$item;


   Audio271800$17(Audio271800 audio, AudioItem item) {
      this.activity = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.val$item.title;
      // A null result leaves artist, album and year empty, so the dialog still opens.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.val$item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingItem = null;
      this.activity.showDialog(2);
   }
}
