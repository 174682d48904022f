/*
 * Failure path for a track-info lookup in Audio609951: it removes managed dialog 3 and reports, in
 * a long toast, that no track info could be got.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609951$TrackInfoErrorRunnable
    implements Runnable
{

    final Audio609951 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio609951$TrackInfoErrorRunnable(Audio609951 outer1)
    {
        outer = outer1;
    }
}
