package com.obviZo;

final class Audio271800$18 implements Runnable {
   final Audio271800 this$0;
   final AudioItem val$item;


   Audio271800$18(Audio271800 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.pendingItem = null;
      // This matches the null-info path of the info callback: only title and description come from
      // the item, and every other field is cleared.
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
