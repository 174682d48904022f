/*
 * Runnable run when a track info lookup fails. It closes dialog 3 on the outer activity and shows
 * a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919717_201e2e0806$TrackInfoErrorRunnable implements Runnable {
    final Podcast_1626919717_201e2e0806 outer;

    Podcast_1626919717_201e2e0806$TrackInfoErrorRunnable(Podcast_1626919717_201e2e0806 activity) {
        this.outer = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the message
        // appears.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
