package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/*package*/ final class Podcast_1626919752_f45467fbf8$18 implements Runnable {
	final Podcast_1626919752_f45467fbf8 this$0;

	Podcast_1626919752_f45467fbf8$18(final Podcast_1626919752_f45467fbf8 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		// Clears dialog 3 first, as the other track-info paths do, then reports the failure with a
		// long toast.
		this.this$0
				.removeDialog(3);
		Toast.makeText(this.this$0,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
