/*
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying the track info could not
 * be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio610006 owner;

    TrackInfoErrorToast(Audio610006 _owner) {
        owner = _owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
