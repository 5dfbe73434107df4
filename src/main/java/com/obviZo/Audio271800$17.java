package com.obviZo;

final class Audio271800$17 implements MetadataListener {
   final Audio271800 this$0;
   final AudioItem val$item;


   Audio271800$17(Audio271800 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onMetadata(TrackInfo info) {
      // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null info still opens dialog 2. Artist, album and year are set empty, so values from a
      // previous track are not shown.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.pendingItem = null;
      this.this$0.showDialog(2);
   }
}
