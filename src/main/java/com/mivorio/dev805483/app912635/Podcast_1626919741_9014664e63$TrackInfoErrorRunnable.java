/*
 * Runnable used when a lookup gives nothing to show. It changes none of the trackInfo fields and
 * does not set showingTrackInfo, so the activity keeps its last values.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast instead of a track-info dialog.
 */
final class Podcast_1626919741_9014664e63$TrackInfoErrorRunnable implements Runnable {

	final Podcast_1626919741_9014664e63 outer;

	Podcast_1626919741_9014664e63$TrackInfoErrorRunnable(
			final Podcast_1626919741_9014664e63 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
