/*
 * A Runnable that removes dialog 3 from the Audio483625 instance and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorUpdater implements Runnable {
  final Audio483625 outer;

  TrackInfoErrorUpdater(Audio483625 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    // Showing a Toast needs a thread with a Looper, so this runs wherever the Runnable is posted.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
