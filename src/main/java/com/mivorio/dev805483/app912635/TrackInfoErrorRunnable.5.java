/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	private final Audio483747 owner;

	TrackInfoErrorRunnable(Audio483747 audio483747) {
		owner = audio483747;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
