/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; as a Runnable
 * it can be posted to the UI thread.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio609966 outer;

    UnableToGetTrackInfoRunnable(Audio609966 audio609966) {
        outer = audio609966;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
