/*
 * A Runnable that closes dialog 3 of its Audio483603 owner and shows a long toast saying the track
 * info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Audio483603 owner;

	ShowTrackInfoErrorRunnable(final Audio483603 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
