/*
 * Ends a failed track-info lookup on the activity: dialog 3 is dismissed and a long toast reports
 * that the track info couldn't be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483682$TrackInfoErrorRunnable implements Runnable {
    final Audio483682 activity;

    Audio483682$TrackInfoErrorRunnable(Audio483682 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first here, as on the fallback and loaded paths.
        this.activity.removeDialog(3);
        // No track dialog is shown on this path.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
