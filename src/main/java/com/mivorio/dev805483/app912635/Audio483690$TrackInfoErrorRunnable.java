/*
 * When run, it ends the track info wait on Audio483690 by closing dialog 3 and showing a long
 * toast that the info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483690$TrackInfoErrorRunnable implements Runnable {

    final Audio483690 outer;

    Audio483690$TrackInfoErrorRunnable(Audio483690 audio)
    {
        outer = audio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
