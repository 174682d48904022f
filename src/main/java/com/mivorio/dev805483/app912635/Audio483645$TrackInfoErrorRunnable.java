/*
 * Ends a track-info request on Audio483645 in failure. It removes dialog 3 and shows the
 * unable_to_get_track_info text as a long toast, without opening dialog 2.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483645$TrackInfoErrorRunnable implements Runnable {
   final Audio483645 outer;

   Audio483645$TrackInfoErrorRunnable(Audio483645 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Dismisses dialog 3 first.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
