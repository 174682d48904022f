/*
 * Posted by Audio483708.onPrepareDialog when dialog 3 opens with no pending item; it removes that
 * progress dialog and shows a long error toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483708$TrackInfoErrorRunnable implements Runnable {
    final Audio483708 owner;

    Audio483708$TrackInfoErrorRunnable(Audio483708 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
