/*
 * Runnable that reports a failed track-info lookup on an Audio483741 screen by removing dialog 3
 * and showing a long toast, without opening dialog 2.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483741$TrackInfoErrorRunnable implements Runnable {
	final Audio483741 outer;
	
	Audio483741$TrackInfoErrorRunnable(Audio483741 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
