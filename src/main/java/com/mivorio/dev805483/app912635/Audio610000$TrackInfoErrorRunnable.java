/*
 * A Runnable for an Audio610000 activity that removes dialog 3 and then shows the
 * unable_to_get_track_info text as a long toast, reporting a failed track-info lookup.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev805483.app912635:
//            Audio610000

final class Audio610000$TrackInfoErrorRunnable implements Runnable
{

    final Audio610000 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio610000$TrackInfoErrorRunnable(Audio610000 audio)
    {
        outer = audio;
    }
}
