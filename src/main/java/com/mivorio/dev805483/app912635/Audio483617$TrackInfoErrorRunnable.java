/*
 * Posted by Audio483617.onPrepareDialog when no item is pending; it removes progress dialog 3 and
 * shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483617$TrackInfoErrorRunnable implements Runnable {
	final Audio483617 outer;
	
	Audio483617$TrackInfoErrorRunnable(final Audio483617 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
