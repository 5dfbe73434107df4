package com.obviZo;

/**
 * Handle callback after collecting track information.
 */
final class Audio271802$17 implements InfoCallback {

  final Audio271802 owner; // for private access
  final AudioItem item;   // item that was played

  Audio271802$17(Audio271802 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * A null trackInfo is treated like no information: artist, album and year become empty strings.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    // in any case, dismiss progress bar
    owner.removeDialog(3);
    Audio271802.access$5300(owner);

    // save current track's title
    owner.trackTitle = item.title;

    // save the remaining track's info, if any
    if (trackInfo != null) {

      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;

    } else {

      // else fill with empty strings
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }

    // Always cleared, so a value from an earlier track is never shown for this item.
    owner.trackShoutcast = "";

    // also save description (it was provided with playlist item)
    owner.trackDescription = item.description;

    Audio271802.access$5100(owner);

    // may now show track info
    owner.showingTrackInfo = true;

    Audio271802.access$5500(owner);

    // show dialog
    owner.showDialog(2);
  }
}
