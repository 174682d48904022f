/*
 * Holds an Audio483665 screen and, when run, ends a track info lookup that produced nothing by
 * acting on that screen's dialogs and showing a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483665$TrackInfoErrorRunnable implements Runnable {
    final Audio483665 audio;

    Audio483665$TrackInfoErrorRunnable(Audio483665 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Only removes dialog 3 and shows a toast. No track-info field changes and dialog 2 is not
        // shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
