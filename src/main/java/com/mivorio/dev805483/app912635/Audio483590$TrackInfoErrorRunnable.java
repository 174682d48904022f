/*
 * Handles a failed track-info lookup on an Audio483590 screen: dialog 3 goes away and a long toast
 * tells the user, while no track-info field is written.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483590$TrackInfoErrorRunnable implements Runnable {
    final Audio483590 outer;

    Audio483590$TrackInfoErrorRunnable(Audio483590 audio483590) {
        this.outer = audio483590;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Removes dialog 3 and shows a toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
