/*
 * Runnable posted by Audio483613.onPrepareDialog when no item is pending. It closes the wait
 * dialog 3 and shows a long toast that track info is unavailable.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483613$TrackInfoErrorRunnable
    implements Runnable
{

    Audio483613$TrackInfoErrorRunnable(Audio483613 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio483613 outer;
}
