/*
 * Posted to the activity's handler by Audio609955.onPrepareDialog when dialog 3 is prepared with
 * no item to look up.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. No playback starts.
 */
final class Audio609955$TrackInfoErrorRunnable implements Runnable {
	
	final Audio609955 outer;
	Audio609955$TrackInfoErrorRunnable(Audio609955 audio)
	{
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
