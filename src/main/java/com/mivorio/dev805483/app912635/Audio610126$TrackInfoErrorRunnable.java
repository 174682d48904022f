/*
 * Ends a failed track-info lookup on the owner screen by removing dialog 3 and showing a long
 * toast saying the track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610126$TrackInfoErrorRunnable implements Runnable {
	final Audio610126 owner;
	
	Audio610126$TrackInfoErrorRunnable(Audio610126 audio610126) {
		owner = audio610126;
	}
	
	// Error looking for track info
	@Override
	public final void run() {
		// Close the progress dialog
		owner.removeDialog(3);
		// Only the progress dialog is closed. No track info dialog follows this toast.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
