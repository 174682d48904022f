/*
 * Posted when progress dialog 3 is prepared with no pending item. It discards that dialog and
 * tells the user the track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610004$TrackInfoErrorRunnable implements Runnable {
	final Audio610004 outer;

	Audio610004$TrackInfoErrorRunnable(final Audio610004 audio610004) {
		outer = audio610004;
	}

	@Override
	public final void run() {
		// Shows a long toast in place of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
