/*
 * Ends a failed track info lookup by removing dialog 3 and showing a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610118$TrackInfoErrorRunnable implements Runnable {
	final Audio610118 owner;
	
	Audio610118$TrackInfoErrorRunnable(Audio610118 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
