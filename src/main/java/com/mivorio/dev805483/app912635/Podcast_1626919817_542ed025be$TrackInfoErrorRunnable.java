/*
 * Runnable that holds only the activity. Running it closes dialog 3 and shows the
 * unable_to_get_track_info string, with no item or error detail.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

// Inner class -- Runnable for showing unable to get track info message
final class Podcast_1626919817_542ed025be$TrackInfoErrorRunnable implements Runnable {

    /**
     * Serves both as the owner of dialog 3 and as the Context for the toast.
     */
    final Podcast_1626919817_542ed025be outer;

    Podcast_1626919817_542ed025be$TrackInfoErrorRunnable(Podcast_1626919817_542ed025be activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3 as the track info callbacks do, then reports the failure in a long
        // toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 
                Toast.LENGTH_LONG).show();
    }
}
