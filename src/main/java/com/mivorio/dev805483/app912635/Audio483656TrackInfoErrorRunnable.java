/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the context.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483656TrackInfoErrorRunnable implements Runnable {
    final Audio483656 owner;

    Audio483656TrackInfoErrorRunnable(Audio483656 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        int errorStringID = R.string.unable_to_get_track_info;
        Toast.makeText(owner, errorStringID, Toast.LENGTH_LONG).show();
    }
}
