/*
 * Closes dialog 3 on the activity and shows a long toast saying that track info could not be
 * obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609982ErrorRunnable implements Runnable {
    final Audio609982 audio;

    Audio609982ErrorRunnable(Audio609982 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
