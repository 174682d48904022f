/*
 * Posted to the activity's handler when progress dialog 3 opens with no item to look up. It drops
 * that dialog and shows a long toast saying track info could not be had.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483697$TrackInfoErrorRunnable implements Runnable {
    final Audio483697 audio;

    Audio483697$TrackInfoErrorRunnable(Audio483697 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first so the toast is not
        // hidden behind it.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
