/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio609996 owner;
	TrackInfoErrorRunnable(Audio609996 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
