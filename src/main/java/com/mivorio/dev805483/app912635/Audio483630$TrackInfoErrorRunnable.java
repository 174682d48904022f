/*
 * Runnable that closes dialog 3 on the activity and then reports with a long toast that track info
 * could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483630$TrackInfoErrorRunnable implements Runnable {
    final Audio483630 outer;

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The toast replaces the info dialog.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio483630$TrackInfoErrorRunnable(Audio483630 audio483630) {
        outer = audio483630;
    }
}
