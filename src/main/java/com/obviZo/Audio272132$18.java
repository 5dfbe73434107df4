/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * the artist, album, year and Shoutcast fields blank.
 */
package com.obviZo;

final class Audio272132$18
  implements Runnable
{
  final Audio272132 audio;
  final AudioItem item;
  
  Audio272132$18(Audio272132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.gettingTrackItem = null;
    
    this.audio.trackInfoTitle = this.item.title;
    
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    // The scroll is reset so the dialog opens at the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
