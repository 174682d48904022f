/*
 * Removes dialog 3 from its Audio610135 and shows the unable_to_get_track_info text as a long
 * toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio610135$TrackInfoErrorRunnable implements Runnable {
	
	final /*synthetic*/ Audio610135 outer;

	Audio610135$TrackInfoErrorRunnable(Audio610135 outer1) {
		outer = outer1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast on = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		on.show();
	}
}
