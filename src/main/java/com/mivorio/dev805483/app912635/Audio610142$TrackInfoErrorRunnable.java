/*
 * Holds only the outer activity. run removes dialog 3 before the long toast is shown, and because
 * removeDialog is an Activity call, run has to execute on the main thread, for instance posted
 * through a handler.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio610142$TrackInfoErrorRunnable implements Runnable {

	final Audio610142 outer;

	Audio610142$TrackInfoErrorRunnable(Audio610142 audio610142) {
		outer = audio610142;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
