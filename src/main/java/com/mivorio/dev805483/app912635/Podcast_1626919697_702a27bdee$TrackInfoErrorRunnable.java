/*
 * Runnable holding its outer screen, run when a track info lookup fails; it touches no track info
 * field.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be retrieved.
 */
final class Podcast_1626919697_702a27bdee$TrackInfoErrorRunnable implements Runnable {
    final Podcast_1626919697_702a27bdee outer;

    Podcast_1626919697_702a27bdee$TrackInfoErrorRunnable(Podcast_1626919697_702a27bdee outerInstance) {
        this.outer = outerInstance;
    }

    @Override
    public final void run() {
        // Toast.makeText and show need a thread with a Looper, normally the main thread, so this
        // runnable is expected to run there.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
