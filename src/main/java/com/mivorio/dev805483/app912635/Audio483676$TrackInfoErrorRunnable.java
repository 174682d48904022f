/*
 * Ends a failed track-info request on the activity by removing dialog 3 and showing a long toast
 * with the unable-to-get-track-info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483676$TrackInfoErrorRunnable
    implements Runnable
{
    private final Audio483676 activity;

    Audio483676$TrackInfoErrorRunnable(Audio483676 audio483676)
    {
        activity = audio483676;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
