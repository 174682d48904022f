/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	ErrorToastRunnable(Audio610122 audio) {
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

	final Audio610122 outer;
}
