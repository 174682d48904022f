/*
 * Runnable holding only an Audio483726 reference; running it ends a failed track info request with
 * a long toast instead of the info dialog.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483726$TrackInfoErrorRunnable implements Runnable {
    final Audio483726 outer;

    Audio483726$TrackInfoErrorRunnable(Audio483726 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Only closes dialog 3 and reports the failure.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
