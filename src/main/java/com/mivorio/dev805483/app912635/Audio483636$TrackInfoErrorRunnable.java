/*
 * Runnable that ends a track-info request that produced nothing. It reports this on the activity
 * with a long unable_to_get_track_info toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483636$TrackInfoErrorRunnable implements Runnable {
	final Audio483636 outer;

	Audio483636$TrackInfoErrorRunnable(Audio483636 audio483636) {
		super();
		outer = audio483636;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
