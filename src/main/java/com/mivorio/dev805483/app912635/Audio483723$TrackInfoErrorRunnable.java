/*
 * Runs on the activity's handler when dialog 3 has no item to look up, removing that progress
 * dialog and showing a long failure toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483723$TrackInfoErrorRunnable
        implements Runnable
{
    final Audio483723 outer;

    Audio483723$TrackInfoErrorRunnable (Audio483723 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
