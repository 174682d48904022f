/*
 * Closes Audio610008's dialog 3 and shows a long toast saying track info is unavailable;
 * Audio610008 posts it when that dialog opens with no pending item.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610008$TrackInfoErrorRunnable
    implements Runnable
{

    final Audio610008 owner;

    Audio610008$TrackInfoErrorRunnable(Audio610008 audio610008)
    {
        owner = audio610008;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
