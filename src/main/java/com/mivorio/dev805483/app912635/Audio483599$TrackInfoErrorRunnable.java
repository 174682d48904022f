/*
 * Posted by onPrepareDialog when the progress dialog has no pendingItem, so that dialog is removed
 * after preparing finishes and a toast reports the failure.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483599$TrackInfoErrorRunnable implements Runnable {
    final Audio483599 audio;

    Audio483599$TrackInfoErrorRunnable(Audio483599 audio) {
        this.audio = audio;
    }

    @Override
    public void run() {
        // Closes dialog 3 before telling the user the track info could not be fetched.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
