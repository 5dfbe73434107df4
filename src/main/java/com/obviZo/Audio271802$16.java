package com.obviZo;

/**
 * Handle callbacks from the loader of an item.
 */
final class Audio271802$16 implements Loader.DownloadListener {

  final Audio271802 owner; // for private access
  final AudioItem item;   // item being loaded

  Audio271802$16(Audio271802 owner,
                 AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded( LoadResult result ) {
    Audio271802.access$3300(owner, item, result);
  }

  /**
   * Other codes leave errorHtml as it was, so an earlier error text is kept.
   */
  @Override
  public final void onError( String error, int errorCode ) {

    // keep the error text only for these error codes
    if ( errorCode == -3 || errorCode == -1) {
      owner.errorHtml = error;
    }
  }
}
