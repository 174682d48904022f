/*
 * Runnable bound to its owner activity for a failed lookup; it changes no track info field and
 * leaves showingTrackInfo as it was.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast in place of the track info dialog.
 */
final class Podcast_1626919714_15c13627ae$TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast_1626919714_15c13627ae owner;
  
  Podcast_1626919714_15c13627ae$TrackInfoErrorRunnable(Podcast_1626919714_15c13627ae owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void run()
  {
    // Toast.makeText below needs a Looper thread, so this runs on the main thread.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
