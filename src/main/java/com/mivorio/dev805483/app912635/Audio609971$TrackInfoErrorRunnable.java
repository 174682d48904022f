/*
 * Posted when dialog 3 is shown with no pending item. It closes that progress dialog and shows a
 * long toast saying track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609971$TrackInfoErrorRunnable implements Runnable
{

    final Audio609971 outer;

    Audio609971$TrackInfoErrorRunnable(Audio609971 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
