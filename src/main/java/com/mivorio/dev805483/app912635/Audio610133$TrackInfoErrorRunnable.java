/*
 * Posted to Audio610133's handler by onPrepareDialog when dialog 3 opens with no pending item.
 * removeDialog discards dialog 3, so the next showDialog(3) builds it again, and a long toast
 * follows.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be loaded.
 */
final class Audio610133$TrackInfoErrorRunnable implements Runnable
{
  final Audio610133 activity;

  Audio610133$TrackInfoErrorRunnable( final Audio610133 activity )
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the message is shown.
    activity.removeDialog( 3 );
    Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
  }
}
