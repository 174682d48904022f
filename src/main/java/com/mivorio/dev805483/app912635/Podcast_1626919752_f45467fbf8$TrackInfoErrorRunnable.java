/*
 * A Runnable that reports a failed track-info lookup on the outer activity, so it can be posted to
 * run later. It changes no track fields and keeps only the activity reference.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/*package*/ final class Podcast_1626919752_f45467fbf8$TrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919752_f45467fbf8 outer;

	Podcast_1626919752_f45467fbf8$TrackInfoErrorRunnable(final Podcast_1626919752_f45467fbf8 activity) {
		this.outer = activity;
	}

	@Override
	public final void run() {
		// Clears dialog 3 first, as the other track-info paths do, then reports the failure with a
		// long toast.
		this.outer
				.removeDialog(3);
		Toast.makeText(this.outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
