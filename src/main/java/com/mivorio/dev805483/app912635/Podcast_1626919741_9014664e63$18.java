package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a toast instead of a track-info dialog.
 */
final class Podcast_1626919741_9014664e63$18 implements Runnable {

	final Podcast_1626919741_9014664e63 this$0;

	Podcast_1626919741_9014664e63$18(
			final Podcast_1626919741_9014664e63 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
