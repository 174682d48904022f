/*
 * Runnable that ends a failed track-info lookup in Audio483605: it closes the owner's dialog 3 and
 * then shows a long toast saying the info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483605$TrackInfoErrorRunnable implements Runnable {
   final Audio483605 owner;

   Audio483605$TrackInfoErrorRunnable(Audio483605 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
