/*
 * Removes the owner's dialog 3, then shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio483734 owner;

    TrackInfoErrorToast(Audio483734 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
