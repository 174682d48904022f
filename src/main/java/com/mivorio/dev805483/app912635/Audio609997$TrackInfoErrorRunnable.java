/*
 * Posted by Audio609997.onPrepareDialog when dialog 3 is prepared without an infoItem. It ends
 * that dialog and tells the user the track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609997$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio609997 outer;

  Audio609997$TrackInfoErrorRunnable(Audio609997 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
