package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class UnableToGetTrackInfoRunnable implements Runnable {
    final Podcast_1626919749_f204ae507b outer;

    UnableToGetTrackInfoRunnable(Podcast_1626919749_f204ae507b outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The duration argument 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
