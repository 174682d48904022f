/*
 * Removes dialog 3 from audio and shows a long toast with the unable_to_get_track_info string,
 * using audio as the Context.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
    final Audio609975 audio;

    UnableToGetTrackInfoTask(Audio609975 audio2) {
        audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
