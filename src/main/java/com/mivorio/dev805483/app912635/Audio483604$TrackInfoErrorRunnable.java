/*
 * Posted to the activity's handler when the wait dialog is prepared with no pending item. It
 * closes the wait dialog and shows a long error toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483604$TrackInfoErrorRunnable implements Runnable {
    final Audio483604 outer;

    Audio483604$TrackInfoErrorRunnable(Audio483604 audio483604) {
        this.outer = audio483604;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
