/*
 * Removes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
  final Podcast_1626919756_c1a6b22bb7 owner;

  TrackInfoFailedRunnable(Podcast_1626919756_c1a6b22bb7 owner) {
    this.owner = owner;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
