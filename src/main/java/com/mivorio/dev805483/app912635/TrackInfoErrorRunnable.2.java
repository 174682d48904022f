/*
 * Runnable that closes dialog 3 on audio and shows a toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

  final Audio483628 audio;

  TrackInfoErrorRunnable(Audio483628 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);

    final int toastMsgId = R.string.unable_to_get_track_info;
    // The 1 passed here equals Toast.LENGTH_LONG.
    final Toast toast = Toast.makeText(audio, toastMsgId, 1);
    toast.show();
  }
}
