/*
 * Runnable that ends a track-info request that produced nothing. The failure is reported on the
 * activity as a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483623$TrackInfoErrorRunnable implements Runnable {
    final Audio483623 outer;

    Audio483623$TrackInfoErrorRunnable(Audio483623 param) {
        this.outer = param;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Removes dialog 3, then shows a toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
