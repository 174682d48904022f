/*
 * Removes dialog 3 from the player and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(Audio609962 player) {
		owner = player;
	}
	@Override
	public final void run() {
		Audio609962 player = owner;
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio609962 owner;
}
