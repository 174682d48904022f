/*
 * Posted to the activity's handler when the progress dialog is prepared with no pending item. It
 * closes that dialog and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609986$TrackInfoErrorRunnable
        implements Runnable
{

    final Audio609986 reference;

    Audio609986$TrackInfoErrorRunnable(Audio609986 audio1)
    {
        reference = audio1;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first so it does not stay open behind the toast.
        reference.removeDialog(3);
        Toast.makeText(reference, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
