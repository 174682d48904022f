/*
 * Runnable that onPrepareDialog posts when dialog 3 is prepared with no pending item. Running it
 * ends that progress dialog with an error toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483694$TrackInfoErrorRunnable implements Runnable {
    final Audio483694 outer;

    Audio483694$TrackInfoErrorRunnable(final Audio483694 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and a long toast is shown, and dialog 2 is never opened on this
        // path.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
