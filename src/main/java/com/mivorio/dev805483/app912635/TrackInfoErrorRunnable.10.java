package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * <p>
 * Runnable that displays a message to the user to say that the
 * track info could not be retrieved.
 * </p>
 *
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio609977 outer;
    
    TrackInfoErrorRunnable(final Audio609977 activity)
    {
        outer = activity;
    }
    
    /**
     * Touches the activity's dialogs and shows a Toast, so it must run on the UI thread.
     */
    @Override
    public final void run()
    {
        // Close the track info wait dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
