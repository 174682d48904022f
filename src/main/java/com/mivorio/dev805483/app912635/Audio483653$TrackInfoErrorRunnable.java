/*
 * A Runnable that reports a failed track-info request on the Audio483653 screen it was built with.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483653$TrackInfoErrorRunnable implements Runnable {
	final Audio483653 audio;

	Audio483653$TrackInfoErrorRunnable(Audio483653 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first, then reports the failure in a long toast.
		audio.removeDialog(3);
		// A long toast is used so the message stays up after the dialog closes.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
