/*
 * When run, removes the owner's dialog with id 3 and shows a long toast saying track info could
 * not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	TrackInfoErrorRunnable(Podcast_1626919760_41ed7b2bd8 owner) {
		super();
		this.owner = owner;
	}

	private final Podcast_1626919760_41ed7b2bd8 owner;

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
