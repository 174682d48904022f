/*
 * When run, removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long
 * toast, with the Audio609992 owner as Context; it holds no other state.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609992$TrackInfoErrorRunnable
    implements Runnable
{

    Audio609992$TrackInfoErrorRunnable(final Audio609992 audmain1)
    {
      owner = audmain1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio609992 owner;
}
