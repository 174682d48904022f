/*
 * A Runnable for a failed track-info lookup. It removes dialog 3 on the host and shows
 * unable_to_get_track_info as a long toast, with the host as the Context.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919799_2703021aa3$TrackInfoErrorRunnable implements Runnable {
	final Podcast_1626919799_2703021aa3 host;

	Podcast_1626919799_2703021aa3$TrackInfoErrorRunnable(Podcast_1626919799_2703021aa3 host) {
		this.host = host;
	}

	@Override
	public final void run()
	{

		host.removeDialog(3);
		// No track fields are changed on this path.
		Toast.makeText(host, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
