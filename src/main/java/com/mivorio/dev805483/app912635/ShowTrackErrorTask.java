/*
 * Runnable that removes dialog 3 from the given Audio610131 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
	final Audio610131 audio;
	
	/**
	 * Constructor
	 * 
	 * @param audio The outer instance	 
	 */
	ShowTrackErrorTask(Audio610131 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
