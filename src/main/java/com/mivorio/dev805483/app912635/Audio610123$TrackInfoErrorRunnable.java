/*
 * Error path of an Audio610123 track info lookup: run as a Runnable, it closes dialog 3 and shows
 * a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610123$TrackInfoErrorRunnable implements Runnable {
	Audio610123$TrackInfoErrorRunnable(Audio610123 audio){
		this.audio = audio;
	}
	
	final Audio610123 audio;
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
