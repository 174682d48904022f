/*
 * A Runnable used when a track-info lookup fails. It needs only the outer activity, which serves
 * both for removeDialog and as the Context of the long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919790_0f376aebbf$TrackInfoErrorRunnable implements Runnable {
    private final Podcast_1626919790_0f376aebbf outer;

    Podcast_1626919790_0f376aebbf$TrackInfoErrorRunnable(Podcast_1626919790_0f376aebbf podcast) {
        this.outer = podcast;
    }

    @Override
    public final void run() {
        // Only closes dialog 3 and shows a toast. The track info dialog is not opened.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
