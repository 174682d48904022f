/*
 * Removes dialog 3 from the activity and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio610129 activity;

    TrackInfoErrorRunnable(Audio610129 audio610129) {
        this.activity = audio610129;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
