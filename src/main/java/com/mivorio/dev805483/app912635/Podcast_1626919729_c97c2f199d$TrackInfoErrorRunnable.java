/*
 * Runnable holding the outer activity, run when a track info lookup fails. It closes dialog 3 and
 * shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919729_c97c2f199d$TrackInfoErrorRunnable implements Runnable {
    Podcast_1626919729_c97c2f199d$TrackInfoErrorRunnable(Podcast_1626919729_c97c2f199d outer) {
        this.outer = outer;
    }

    private final Podcast_1626919729_c97c2f199d outer;

    @Override
    public void run() {
        // Only removes dialog 3 and shows a toast. Dialog 2 and the track fields are left as they
        // were.
        final Podcast_1626919729_c97c2f199d cApp = outer;
        // Toast.makeText needs a Looper thread, so this runnable is expected to run on the main
        // thread.
        cApp.removeDialog(3);
        Toast.makeText(cApp, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
