/*
 * Ends a failed track-info request: dialog 3 is removed, then a long toast says the info could not
 * be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483619$TrackInfoErrorRunnable implements Runnable {
	private final Audio483619 audio;

	Audio483619$TrackInfoErrorRunnable(final Audio483619 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
