/*
 * Error path for track info lookups: run() removes dialog 3 from the owning Audio483642, then
 * shows a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be retrieved.
 */
final class Audio483642$TrackInfoErrorRunnable implements Runnable {
    final Audio483642 owner;

    Audio483642$TrackInfoErrorRunnable(final Audio483642 audio483642activity) {
        this.owner = audio483642activity;

    }


    @Override
    public final void run() {

        // removeDialog discards the managed dialog, so a later showDialog(3) builds it anew.
        this.owner.removeDialog(3);

        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
