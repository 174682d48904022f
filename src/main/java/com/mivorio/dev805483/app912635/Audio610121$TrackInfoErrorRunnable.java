/*
 * Error path of an Audio610121 track info lookup, run as a Runnable on the screen given at
 * construction.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Runnable that closes dialog 3 and reports that track info could not be obtained.
 */
final class Audio610121$TrackInfoErrorRunnable implements Runnable {
    final Audio610121 outer;

    Audio610121$TrackInfoErrorRunnable(Audio610121 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The screen itself serves as the Context for the toast.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
