/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
  TrackInfoFailedTask(Podcast_1626919772_1880d212a1 owner) {
    this.owner = owner;
  }


  @Override
  public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }


  final Podcast_1626919772_1880d212a1 owner;
}
