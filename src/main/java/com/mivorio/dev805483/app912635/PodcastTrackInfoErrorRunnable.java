/*
 * Reports a failed track info lookup to the user as a long toast built from a string resource.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919785_879254cc21 outer;

	PodcastTrackInfoErrorRunnable(Podcast_1626919785_879254cc21 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
