/*
 * Posted by onPrepareDialog when dialog 3 has no item to look up; it discards that progress dialog
 * and reports the failure in a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610140$TrackInfoErrorRunnable implements Runnable {

 Audio610140$TrackInfoErrorRunnable(Audio610140 audio) {
   super();
   this.outer = audio;
   return;
 }

 final Audio610140 outer;

 @Override
 public final void run() {
   outer.removeDialog(3);
   // Dialog 3 is dismissed first.
   Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   return;
 }
}
