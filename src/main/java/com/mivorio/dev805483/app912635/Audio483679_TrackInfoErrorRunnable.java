/*
 * Dismisses the owner's dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483679_TrackInfoErrorRunnable implements Runnable {

	final Audio483679 owner;

	Audio483679_TrackInfoErrorRunnable(Audio483679 owner){
		this.owner = owner;
	}

	@Override
	public final void run() {
		// dismiss the "please wait" dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
