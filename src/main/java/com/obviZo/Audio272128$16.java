/*
 * Receives the MetadataTask2 result for one AudioItem on behalf of Audio272128. A loaded
 * TrackInfo2 goes to showTrackInfo, and an error either keeps its message or ends in a toast.
 */
package com.obviZo;

final class Audio272128$16 implements MetadataTask2.LoadCallback {
    final Audio272128 activity;
    final AudioItem val$item;

    Audio272128$16(Audio272128 paramAudio, AudioItem paramAudioItem) {
        this.activity = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 keep their message in lastInfoHtml. Other codes are a
        // failed lookup.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.activity.lastInfoHtml = paramString;
        } else {
            // Hands off to Audio272128$19 on the UI thread, which closes dialog 3 and shows the
            // failure toast.
            this.activity.runOnUiThread(new Audio272128$19(this.activity));
        }
    }

    @Override
    public final void onLoaded(TrackInfo2 info) {
        this.activity.showTrackInfo(this.val$item, info);
    }
}
