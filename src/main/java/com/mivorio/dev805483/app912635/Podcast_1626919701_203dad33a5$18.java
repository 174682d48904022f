package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class Podcast_1626919701_203dad33a5$18 implements Runnable {
   final Podcast_1626919701_203dad33a5 this$0;

   Podcast_1626919701_203dad33a5$18(Podcast_1626919701_203dad33a5 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
