/*
 * Runnable tied to one Audio483648. Because it removes a managed dialog and shows a Toast, it has
 * to run on the activity's UI thread, for example posted through a Handler.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and reports the failure with a toast instead of opening the track dialog.
 */
final class Audio483648$TrackInfoErrorRunnable implements Runnable
{
  final Audio483648 outer;

  Audio483648$TrackInfoErrorRunnable(Audio483648 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
