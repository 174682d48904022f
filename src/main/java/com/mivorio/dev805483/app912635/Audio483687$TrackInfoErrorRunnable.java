/*
 * Holds only its Audio483687 owner, and running it ends the track info wait with an error message
 * instead of the info dialog.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483687$TrackInfoErrorRunnable implements Runnable {
	final Audio483687 owner;
	
	Audio483687$TrackInfoErrorRunnable(Audio483687 activity) {
		owner = activity;
	}

  @Override
  public final void run() {
  	owner.removeDialog(3);
  	// Closes dialog 3 and tells the user the track info could not be fetched.
  	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
