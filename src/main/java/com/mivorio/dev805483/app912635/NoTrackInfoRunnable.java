/*
 * Closes dialog 3 on the owner screen and shows a long toast saying the track info could not be
 * had.
 */
package com.mivorio.dev805483.app912635;

import android.app.Activity;
import android.widget.Toast;

/**
 * Posted when the track-info progress dialog (id 3) is up with no track to look up: closes it
 * and says the track info could not be had.
 */
class NoTrackInfoRunnable implements Runnable {
    final Activity owner;

    NoTrackInfoRunnable(Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
