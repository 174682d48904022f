/*
 * A Runnable that reports a failed track-info lookup. It removes dialog 3 on the outer activity
 * and shows a long toast with unable_to_get_track_info.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919807_dca79dcc2d$TrackInfoErrorRunnable
    implements Runnable
{

    final Podcast_1626919807_dca79dcc2d outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast_1626919807_dca79dcc2d$TrackInfoErrorRunnable(Podcast_1626919807_dca79dcc2d activity)
    {
        outer = activity;
    }
}
