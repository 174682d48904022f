/*
 * Runnable that closes dialog 3 of an Audio483611 screen and shows a long toast saying the track
 * info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483611$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio483611 outer;

  Audio483611$TrackInfoErrorRunnable(Audio483611 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Removes dialog 3, as the other track-info callbacks do, before reporting the failure.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
