/*
 * Runnable bound to one Audio610150 instance that ends a track-info request in failure, so nothing
 * from the lookup reaches the info fields or dialog 2.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610150$TrackInfoErrorRunnable implements Runnable
{
  final Audio610150 audio;

  Audio610150$TrackInfoErrorRunnable(Audio610150 outer)
  {
    this.audio = outer;
  }

  @Override
  public final void run()
  {
    // Failure closes dialog 3 and shows a toast instead of the info dialog.
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
