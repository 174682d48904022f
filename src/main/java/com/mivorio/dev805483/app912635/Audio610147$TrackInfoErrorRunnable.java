/*
 * Posted to the activity's handler by onPrepareDialog when there is no item to look up, so the
 * progress dialog is removed only after the current showDialog call has finished.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610147$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio610147 outer;

  Audio610147$TrackInfoErrorRunnable(Audio610147 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
