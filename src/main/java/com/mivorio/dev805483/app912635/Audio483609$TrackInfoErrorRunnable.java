/*
 * Handles a failed track-info lookup by removing dialog 3 on the owning Audio483609 and then
 * showing a long toast with the failure message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483609$TrackInfoErrorRunnable implements Runnable {
	final Audio483609	outer;
	
	Audio483609$TrackInfoErrorRunnable(final Audio483609 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		// Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
		outer.removeDialog(3);		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
