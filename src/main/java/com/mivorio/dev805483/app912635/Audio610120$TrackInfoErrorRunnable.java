/*
 * Reports a failed track info lookup for Audio610120 by removing dialog 3, then showing a long
 * toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610120$TrackInfoErrorRunnable implements Runnable {
    final Audio610120 outer;

    Audio610120$TrackInfoErrorRunnable(Audio610120 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
