/*
 * Posted through Audio483650's handler by onPrepareDialog when dialog 3 is prepared with no
 * pending item. Because it is posted, the dialog is removed only after the prepare call has
 * returned.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483650$TrackInfoErrorRunnable implements Runnable {
  final Audio483650 outer;

  Audio483650$TrackInfoErrorRunnable(Audio483650 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    // Closes the pending dialog before telling the user that track info could not be fetched.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer,
                     R.string.unable_to_get_track_info,
                     Toast.LENGTH_LONG).show();
  }
}
