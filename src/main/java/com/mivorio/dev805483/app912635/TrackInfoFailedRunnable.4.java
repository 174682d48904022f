/*
 * Runnable for the Audio609994 screen that removes dialog 3 and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Audio609994 owner;

    TrackInfoFailedRunnable(Audio609994 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
