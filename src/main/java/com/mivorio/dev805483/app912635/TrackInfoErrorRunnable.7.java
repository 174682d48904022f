/*
 * Closes dialog 3 on the Audio609952 activity and shows a long toast saying that track info could
 * not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio609952 outer;

  TrackInfoErrorRunnable(Audio609952 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
