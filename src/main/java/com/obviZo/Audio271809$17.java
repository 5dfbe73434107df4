/*
 * Metadata callback for one audio item that closes dialog 3, clears the pending info task and
 * item, fills the activity's track-info fields, and shows dialog 2. A null result leaves artist,
 * album and year empty, while the title and description come from the item in both cases.
 */
package com.obviZo;

final class Audio271809$17 implements MetadataListener {
  final Audio271809 audio;
  final AudioItem item;

  Audio271809$17(Audio271809 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo result) {
    audio.removeDialog(3);
    audio.infoTask = null;
    audio.trackInfoTitle = item.title;
    if (result != null) {
      audio.trackInfoArtist = result.artist;
      audio.trackInfoAlbum = result.album;
      audio.trackInfoYear = result.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.pendingItem = null;
    audio.showDialog(2);
  }
}
