/*
 * Failed-lookup runnable for Audio483592: dialog 3 is removed and a long toast reports the
 * failure, while no field or flag changes.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483592$TrackInfoErrorRunnable implements Runnable {
	final Audio483592 audio;
	Audio483592$TrackInfoErrorRunnable(Audio483592 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// 3: progress dialog of the lookup
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
