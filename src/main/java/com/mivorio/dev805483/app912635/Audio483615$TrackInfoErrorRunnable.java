/*
 * Ends a failed track-info fetch on Audio483615: it closes dialog 3 and then shows a long toast
 * with the unable_to_get_track_info text.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483615$TrackInfoErrorRunnable implements Runnable
{

	final Audio483615 audio;

	Audio483615$TrackInfoErrorRunnable(Audio483615 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is closed before the failure toast is shown.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
