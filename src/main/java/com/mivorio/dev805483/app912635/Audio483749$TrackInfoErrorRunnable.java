/*
 * Runnable that reports a failed track-info lookup on an Audio483749 screen with a long toast
 * after removing dialog 3.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483749$TrackInfoErrorRunnable implements Runnable {
	final Audio483749 outer;

	Audio483749$TrackInfoErrorRunnable(Audio483749 audio) {
		super();
		this.outer = audio;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed, but dialog 2 is not shown here.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
