package com.obviZo;

final class Audio271800$16 implements MetadataTask2.LoadCallback {
   final Audio271800 activity;
   final AudioItem val$item;


   Audio271800$16(Audio271800 audio, AudioItem item) {
      this.activity = audio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackInfo2 result) {
      this.activity.showTrackInfo(this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastBadUrl; any other error is a failed lookup.
      if(code == -3 || code == -1) {
         this.activity.lastBadUrl = message;
      } else {
         this.activity.runOnUiThread(new Audio271800$19(this.activity));
      }

   }
}
