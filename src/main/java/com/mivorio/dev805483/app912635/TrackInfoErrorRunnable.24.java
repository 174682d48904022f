/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 * It should run on the UI thread, because it works with the activity's dialogs and a Toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast_1626919721_0d8be25b6f outer;

    TrackInfoErrorRunnable(Podcast_1626919721_0d8be25b6f activity) {
        super();
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
