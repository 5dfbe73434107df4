/*
 * Metadata callback that fills the activity's track-info fields from the item and the returned
 * metadata, then swaps dialog 3 for dialog 2 with the scroll reset to the top.
 */
package com.obviZo;

final class Audio272132$17
  implements MetadataListener
{
  final Audio272132 audio;
  final AudioItem item;
  
  Audio272132$17(Audio272132 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackInfo metadata)
  {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      // A null result still shows the dialog, with blank artist, album and year.
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.gettingTrackItem = null;
    this.audio.showDialog(2);
  }
}
