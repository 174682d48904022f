/*
 * Runnable posted when the progress dialog has no item to look up; it closes dialog 3 and then
 * shows the long unable_to_get_track_info toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483608$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio483608 outer;
  
  Audio483608$TrackInfoErrorRunnable(Audio483608 outer)
  {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    // Dialog 3 is closed first so the message is not hidden behind it.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
