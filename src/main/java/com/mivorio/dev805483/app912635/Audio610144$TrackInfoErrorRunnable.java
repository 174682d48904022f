/*
 * Posted by onPrepareDialog when the wait dialog has no item to look up. run removes dialog 3,
 * then shows a long toast saying that no track info could be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610144$TrackInfoErrorRunnable
implements Runnable
{
  final Audio610144 activity;

  Audio610144$TrackInfoErrorRunnable(Audio610144 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
