/*
 * Runnable that, when run, removes dialog 3 from an Audio610148 screen and then shows a long toast
 * saying the track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610148$TrackInfoErrorRunnable implements Runnable {
    final Audio610148 activity;

    Audio610148$TrackInfoErrorRunnable(Audio610148 audio610148) {
        activity = audio610148;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
