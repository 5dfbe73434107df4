/*
 * Closes the owner's dialog 3 and tells the user in a long toast that the track info could not be
 * fetched.
 */
package com.obviZo;

import android.widget.Toast;

final class Audio272215TrackInfoErrorRunnable
    implements Runnable
{

    final Audio272215 owner;

    Audio272215TrackInfoErrorRunnable(Audio272215 audio272215)
    {
        owner = audio272215;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
