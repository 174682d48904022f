/*
 * Posted by onPrepareDialog when dialog 3 is prepared with no pending item. The spinner is
 * therefore closed outside its own preparation, and the failure is reported.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast.
 */
final class Audio483639$TrackInfoErrorRunnable implements Runnable
{
  final Audio483639 outer;

  Audio483639$TrackInfoErrorRunnable(Audio483639 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
