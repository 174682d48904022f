/*
 * Posted when dialog 3 has no item to look up. It removes the progress dialog and shows a long
 * toast that track info is unavailable.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609956$TrackInfoErrorRunnable implements Runnable {
    final Audio609956 audio;

    Audio609956$TrackInfoErrorRunnable(Audio609956 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
