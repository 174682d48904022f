/*
 * Posted by Audio610149's onPrepareDialog when the wait dialog has no item to look up: when run,
 * it removes dialog 3 and shows a long toast saying no track info could be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610149$TrackInfoErrorRunnable
implements Runnable {
    final Audio610149 outer;

    Audio610149$TrackInfoErrorRunnable(Audio610149 audio610149) {
        this.outer = audio610149;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden
        // behind it.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
