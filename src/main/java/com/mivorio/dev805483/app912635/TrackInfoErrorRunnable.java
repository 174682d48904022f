/*
 * Used when track info cannot be obtained: removes dialog 3 and shows the unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio483597 activity;

    TrackInfoErrorRunnable(Audio483597 activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
