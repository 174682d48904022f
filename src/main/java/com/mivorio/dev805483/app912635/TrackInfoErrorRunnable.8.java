/*
 * Dismisses dialog 3 and tells the user with a toast that track info could not be retrieved.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio609958 owner;

    TrackInfoErrorRunnable(Audio609958 audioActivity) {
        owner = audioActivity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
