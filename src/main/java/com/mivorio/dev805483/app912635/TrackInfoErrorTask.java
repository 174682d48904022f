package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Notifies the user when track info has failed to load.
 *
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio483594 activity;

	TrackInfoErrorTask(final Audio483594 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed, and no track info dialog is shown, only the toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
