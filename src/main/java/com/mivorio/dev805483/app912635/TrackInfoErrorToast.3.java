/*
 * Runnable that removes dialog 3 from the owner and shows a toast with the
 * unable-to-get-track-info message.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio609979 owner;
	TrackInfoErrorToast(Audio609979 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		this
			.owner
			.removeDialog(3);
		Toast
			.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				1
			)
			.show();
	}
}
