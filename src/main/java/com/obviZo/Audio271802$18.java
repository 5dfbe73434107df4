package com.obviZo;

/**
 * Show the item's own information when no track information was collected.
 */
final class Audio271802$18 implements Runnable {

  final Audio271802 owner; // for private access
  final AudioItem item;   // item that was played

  Audio271802$18(Audio271802 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Fills the same fields as a null trackInfo in Audio271802$17, but calls access$5500 before the
   * fields are set rather than after.
   */
  @Override
  public final void run() {
    // in any case, dismiss progress bar
    owner.removeDialog(3);
    Audio271802.access$5300(owner);

    Audio271802.access$5500(owner);

    // save current track's title
    owner.trackTitle = item.title;

    // save remaining track's info, i.e. fill with empty strings
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";

    owner.trackShoutcast = "";

    // also save description (it was provided with playlist item)
    owner.trackDescription = item.description;

    Audio271802.access$5100(owner);

    // may now show track info
    owner.showingTrackInfo = true;

    // show dialog
    owner.showDialog(2);
  }
}
