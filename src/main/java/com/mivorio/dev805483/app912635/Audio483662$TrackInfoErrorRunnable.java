/*
 * Posted by onPrepareDialog when the progress dialog is prepared with no pendingItem. On the UI
 * thread it closes that dialog and shows a long toast saying track info could not be got.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483662$TrackInfoErrorRunnable implements Runnable
{
    @Override
    public void run()
    {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the toast, so it does not stay open after the failure.
        Toast.makeText(this.audio, com.mivorio.dev805483.app912635.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio483662 audio;

    Audio483662$TrackInfoErrorRunnable(Audio483662 audio)
    {
        this.audio = audio;
    }
}
