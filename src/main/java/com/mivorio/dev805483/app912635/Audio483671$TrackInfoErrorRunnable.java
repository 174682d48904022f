/*
 * Posted by onPrepareDialog when the progress dialog opens with no item to fetch. It removes that
 * managed dialog, so a new one is built on the next request, and shows a long failure toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a message instead of dialog 2.
 */
final class Audio483671$TrackInfoErrorRunnable implements Runnable {
	final Audio483671 outer;

	Audio483671$TrackInfoErrorRunnable(final Audio483671 audio483671) {
		this.outer = audio483671;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
