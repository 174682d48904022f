/*
 * Runnable for the Audio483705 activity that reports a failed track info lookup to the user
 * instead of opening the track info dialog.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483705$TrackInfoErrorRunnable implements Runnable {

	Audio483705$TrackInfoErrorRunnable(Audio483705 outer$) {
		this.outer = outer$;
	}

	final Audio483705 outer;

	/**
	 * Closes dialog 3 and shows only a toast; no track info dialog opens.
	 */
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
