/*
 * Ends a failed track-info lookup on the Audio610128 screen. It holds only the outer activity,
 * needs no item, and must run on the UI thread because it touches a dialog and shows a toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610128$TrackInfoErrorRunnable implements Runnable {
    final Audio610128 outer;

    Audio610128$TrackInfoErrorRunnable(Audio610128 audio610128) {
        this.outer = audio610128;
    }

    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast saying track info could not be got.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
