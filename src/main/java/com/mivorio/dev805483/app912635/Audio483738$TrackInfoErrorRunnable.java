/*
 * Runnable that reports a failed track-info lookup on an Audio483738 screen. It leaves the
 * track-info fields and dialog 2 untouched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483738$TrackInfoErrorRunnable
  implements Runnable
{
  final Audio483738 audio;

  Audio483738$TrackInfoErrorRunnable(Audio483738 audio)
  {
    this.audio = audio;
  }
  
  /**
   * Removes dialog 3 and shows the failure toast instead of the info dialog.
   */
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // The activity itself serves as the Context the toast needs.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
