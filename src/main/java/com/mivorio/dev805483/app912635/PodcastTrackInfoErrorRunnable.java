package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class PodcastTrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919785_879254cc21 this$0;

	PodcastTrackInfoErrorRunnable(Podcast_1626919785_879254cc21 paramAudioItem) {
		this.this$0 = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is dismissed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
