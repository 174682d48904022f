package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483645$19 implements Runnable {
   final Audio483645 this$0;

   Audio483645$19(Audio483645 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // Dismisses dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
