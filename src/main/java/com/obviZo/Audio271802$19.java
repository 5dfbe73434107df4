package com.obviZo;

import android.widget.Toast;

/**
 * Report that collecting track information failed.
 */
final class Audio271802$19 implements Runnable {

  final Audio271802 owner; // for private access

  Audio271802$19(Audio271802 owner) {
    this.owner = owner;
  }

  /**
   * Only the progress dialog is removed. Track fields and showingTrackInfo stay unchanged, and no
   * info dialog is shown.
   */
  @Override
  public final void run() {

    // in any case, dismiss progress bar
    owner.removeDialog(3);

    // raise a toast that there's no track info available
    Toast.makeText(owner,
                   R.string.unable_to_get_track_info,
                   Toast.LENGTH_LONG).show();
  }
}
