/*
 * Bound to one Audio610143 activity and holding no other state. run removes dialog 3 before
 * showing the long toast. Since removeDialog is an Activity method, run belongs on the main
 * thread, for example posted through a handler.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that track info could not be fetched.
 */
final class Audio610143$TrackInfoErrorRunnable implements Runnable {
    final Audio610143 audio;

    Audio610143$TrackInfoErrorRunnable(Audio610143 audio610143) {
        this.audio = audio610143;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
