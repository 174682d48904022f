/*
 * A Runnable that onPrepareDialog posts when dialog 3 opens with no item to look up, so the
 * failure is reported on the handler's thread.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483659$TrackInfoErrorRunnable implements java.lang.Runnable {
    final Audio483659   outer;
    Audio483659$TrackInfoErrorRunnable(final Audio483659 audio) {
        this.outer = audio;
    }
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
