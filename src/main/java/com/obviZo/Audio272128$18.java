/*
 * Shows dialog 2 for an AudioItem using only its title and description, with artist, album, year
 * and the shoutcast field emptied.
 */
package com.obviZo;

final class Audio272128$18
  implements Runnable
{
  final Audio272128 activity;
  final AudioItem val$item;
  
  Audio272128$18(Audio272128 paramAudio, AudioItem paramAudioItem)
  {
    this.activity = paramAudio;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Closes dialog 3 and drops infoTask first, leaving the same field values that Audio272128$17
    // sets for a null TrackInfo.
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoItem = null;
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
