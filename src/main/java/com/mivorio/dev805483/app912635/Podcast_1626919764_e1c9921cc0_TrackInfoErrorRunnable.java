/*
 * Closes dialog 3 on the podcast screen and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919764_e1c9921cc0_TrackInfoErrorRunnable implements Runnable
{
	private final Podcast_1626919764_e1c9921cc0 podcast;

	Podcast_1626919764_e1c9921cc0_TrackInfoErrorRunnable(Podcast_1626919764_e1c9921cc0 podcast)
	{
		this.podcast = podcast;
	}

	@Override
	public final void run()
	{
        // The dialog is removed before the toast, so the message is not shown over it.
        podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
