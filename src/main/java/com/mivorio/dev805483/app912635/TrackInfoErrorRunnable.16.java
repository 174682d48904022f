/*
 * Dismisses dialog 3 on the owner and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio610127 owner;
    TrackInfoErrorRunnable(Audio610127 owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
