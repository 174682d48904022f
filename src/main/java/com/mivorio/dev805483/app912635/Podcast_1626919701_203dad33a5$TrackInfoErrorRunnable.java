/*
 * Runnable for a failed track info lookup; it changes no track info field and leaves
 * showingTrackInfo as it was.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Podcast_1626919701_203dad33a5$TrackInfoErrorRunnable implements Runnable {
   final Podcast_1626919701_203dad33a5 outer;

   Podcast_1626919701_203dad33a5$TrackInfoErrorRunnable(Podcast_1626919701_203dad33a5 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      // Toast.makeText below needs a Looper thread, normally the main thread, so this runnable is
      // expected to be posted there.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
