/*
 * A Runnable that ends a failed track-info lookup on the outer activity: it removes dialog 3 and
 * shows unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919778_eb81cc8ec7$TrackInfoErrorRunnable implements Runnable {

	final Podcast_1626919778_eb81cc8ec7 outer;

	Podcast_1626919778_eb81cc8ec7$TrackInfoErrorRunnable(Podcast_1626919778_eb81cc8ec7 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
