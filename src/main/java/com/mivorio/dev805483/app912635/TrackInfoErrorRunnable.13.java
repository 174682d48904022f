/*
 * Runnable that removes dialog 3 on an Audio610002 and shows a long toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio610002 audio;

    TrackInfoErrorRunnable(Audio610002 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
