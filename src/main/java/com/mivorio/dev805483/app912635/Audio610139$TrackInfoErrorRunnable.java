/*
 * Posted when the track-info progress dialog is prepared with no pending item; it closes that
 * dialog and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610139$TrackInfoErrorRunnable
        implements Runnable {
    final Audio610139 owner;

    Audio610139$TrackInfoErrorRunnable(Audio610139 audio610139) {
        this.owner = audio610139;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
