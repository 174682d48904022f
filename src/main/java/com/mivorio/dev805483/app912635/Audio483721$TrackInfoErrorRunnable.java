/*
 * Closes the progress dialog and shows a long unable_to_get_track_info toast. It is posted when
 * dialog 3 is prepared with no pending item.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483721$TrackInfoErrorRunnable implements Runnable
{

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the message shows.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio483721 audio;

    Audio483721$TrackInfoErrorRunnable(Audio483721 audio1)
    {
        audio = audio1;
    }
}
