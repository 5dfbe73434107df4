package com.obviZo;

final class Audio271800$16 implements Loader.DownloadListener {
   final Audio271800 this$0;
   final AudioItem val$item;


   Audio271800$16(Audio271800 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      Audio271800.access$3300(this.this$0, this.val$item, result);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastInfoHtml; other errors are dropped.
      if(code == -3 || code == -1) {
         this.this$0.lastInfoHtml = message;
      }

   }
}
