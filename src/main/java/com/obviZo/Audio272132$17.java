package com.obviZo;

/**
 * Fills the track-info fields from the metadata and then swaps dialog 3 for dialog 2.
 */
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
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio272132.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    
    // With null metadata, artist, album and year are blanked so values from an earlier track are
    // not shown.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    
    Audio272132.access$5100(this.audio);
    // The flag is set before showDialog so that dialog creation sees the track-info state.
    this.audio.showingTrackInfo = true;
    Audio272132.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
