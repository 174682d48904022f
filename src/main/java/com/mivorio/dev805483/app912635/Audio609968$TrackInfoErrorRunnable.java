/*
 * When run, removes dialog 3 from the activity and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio609968 activity;

	TrackInfoErrorRunnable(Audio609968 activity_) {
		activity = activity_;
	}

	@Override
	public final void run() {
	    activity.removeDialog(3);
	    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
