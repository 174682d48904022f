/*
 * Runnable for a failed track info fetch: it removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919692_732d3be36c owner;
	TrackInfoErrorRunnable(final Podcast_1626919692_732d3be36c owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		// Dismiss the indeterminate dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
