/*
 * Runnable that Audio610151.onPrepareDialog posts to its handler when dialog 3 is prepared without
 * a pending item.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610151$TrackInfoErrorRunnable implements Runnable {
	final Audio610151 activity;

	Audio610151$TrackInfoErrorRunnable(Audio610151 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
