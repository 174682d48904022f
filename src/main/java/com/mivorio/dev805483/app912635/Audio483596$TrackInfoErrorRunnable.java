/*
 * Runnable that the activity posts to its handler when the connecting dialog is prepared with no
 * pending item, so the user learns that no track info could be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483596$TrackInfoErrorRunnable implements Runnable {
    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a long toast; the track info fields stay unchanged.
        Audio483596$TrackInfoErrorRunnable.this.owner.removeDialog(3);
        Toast.makeText(Audio483596$TrackInfoErrorRunnable.this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio483596$TrackInfoErrorRunnable(Audio483596 outer)
    {
        this.owner = outer;
    }

    final Audio483596 owner;
}
