/*
 * When run, it ends the track info wait on Audio483684 with an error toast, and no info dialog is
 * opened on this path.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483684$TrackInfoErrorRunnable implements Runnable {
    Audio483684$TrackInfoErrorRunnable(Audio483684 audio) {
        activity = audio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio483684 activity;
}
