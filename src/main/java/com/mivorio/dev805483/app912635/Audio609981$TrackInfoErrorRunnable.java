/*
 * Posted to the handler from onPrepareDialog when dialog 3 is prepared with no item set. The
 * dialog is then removed after preparation has returned rather than from inside it.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure in a toast.
 */
final class Audio609981$TrackInfoErrorRunnable implements Runnable
{
    Audio609981$TrackInfoErrorRunnable(final Audio609981 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio609981 owner;
}
