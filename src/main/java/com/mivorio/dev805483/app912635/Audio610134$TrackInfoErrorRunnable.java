/*
 * Runnable that reports a failed track info lookup: it removes dialog 3 on the given Audio610134,
 * then shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610134$TrackInfoErrorRunnable
    implements Runnable
{

    Audio610134$TrackInfoErrorRunnable(Audio610134 audio610134)
    {
        activity = audio610134;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio610134 activity;
}
