/*
 * Error step of the track info lookup. removeDialog(3) drops the progress dialog, so a later
 * showDialog(3) builds it anew, and only then does the long toast report the failure.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports in a long toast that track info could not be fetched.
 */
final class Audio483674$TrackInfoErrorRunnable implements Runnable
{
    final Audio483674 audio;

    Audio483674$TrackInfoErrorRunnable(Audio483674 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
