/*
 * Posted to the handler by onPrepareDialog(3) when trackInfoItem is null. It therefore runs after
 * the prepare call has returned and the progress dialog exists.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919745_415d02c69e$TrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919745_415d02c69e activity;

	Podcast_1626919745_415d02c69e$TrackInfoErrorRunnable(Podcast_1626919745_415d02c69e podcast_1626919745_415d02c69e) {
		activity = podcast_1626919745_415d02c69e;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is closed and only a toast is shown; dialog 2 is not opened.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
