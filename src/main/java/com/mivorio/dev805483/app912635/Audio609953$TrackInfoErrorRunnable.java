/*
 * Failure path for Audio609953's track-info lookup: it removes the progress dialog and reports, in
 * a long toast, that no track info could be got.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609953$TrackInfoErrorRunnable implements Runnable {
  final Audio609953 activity;

  Audio609953$TrackInfoErrorRunnable(Audio609953 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    this.activity.removeDialog(Audio609953.PROGRESS_DIALOG);
    // Dismisses dialog 3 first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
