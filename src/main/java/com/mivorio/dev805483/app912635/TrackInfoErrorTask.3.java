/*
 * Runnable that closes dialog 3 on the Audio610125 and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Responds when track info error has occurred.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio610125 audio;

	TrackInfoErrorTask(Audio610125 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
