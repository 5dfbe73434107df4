package com.obviZo;

/**
 * Receives metadata results for one AudioItem on behalf of the outer activity.
 */
final class Audio272128$16 implements MetadataTask2.LoadCallback {
    final Audio272128 this$0;
    final AudioItem val$item;

    Audio272128$16(Audio272128 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoadError(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep their message in lastInfoHtml. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.this$0.lastInfoHtml = paramString;
        }
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 info) {
        // Passes both the item and the loaded info back to the outer activity.
        Audio272128.access$3300(this.this$0, this.val$item, info);
    }
}
