/*
 * Runnable that ends a failed track-info request on the activity. The failure message comes from
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info is unavailable.
 */
final class Audio483633$TrackInfoErrorRunnable
implements Runnable {
    final Audio483633 outer;

    Audio483633$TrackInfoErrorRunnable(Audio483633 audio483633) {
        outer = audio483633;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
