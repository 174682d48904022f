/*
 * Runnable holding only the activity. Running it closes dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919821_1772cc1c4e$TrackInfoErrorRunnable implements Runnable {
    /**
     * Used both as the owner of dialog 3 and as the Context for the toast.
     */
    final Podcast_1626919821_1772cc1c4e outer;

    Podcast_1626919821_1772cc1c4e$TrackInfoErrorRunnable(Podcast_1626919821_1772cc1c4e outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so that only the message
        // stays on screen.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
