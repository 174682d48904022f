/*
 * Removes dialog 3 with removeDialog, which dismisses it and lets the next showDialog(3) build it
 * again, then shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast.
 */
final class Audio610130$TrackInfoErrorRunnable implements Runnable {
	final Audio610130 outer;
	Audio610130$TrackInfoErrorRunnable(Audio610130 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
