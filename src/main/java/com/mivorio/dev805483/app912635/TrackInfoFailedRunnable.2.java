/*
 * Closes dialog 3 on the given Audio483718 and shows a long toast saying the track info could not
 * be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(Audio483718 context)
    {
        audio = context;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio483718 audio;
}
