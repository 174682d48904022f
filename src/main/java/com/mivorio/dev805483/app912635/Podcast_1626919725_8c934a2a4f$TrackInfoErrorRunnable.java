/*
 * Runnable for a failed track info lookup on the outer activity. It closes dialog 3 and shows a
 * long toast, changing no track info field.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919725_8c934a2a4f$TrackInfoErrorRunnable implements Runnable {
    final Podcast_1626919725_8c934a2a4f outer;

    Podcast_1626919725_8c934a2a4f$TrackInfoErrorRunnable(Podcast_1626919725_8c934a2a4f outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
