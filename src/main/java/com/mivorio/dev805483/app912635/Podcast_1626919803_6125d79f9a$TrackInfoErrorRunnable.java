/*
 * A Runnable that reports a track-info failure. It keeps only the outer activity, which supplies
 * removeDialog and the Context for the toast, and it changes no info fields.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919803_6125d79f9a$TrackInfoErrorRunnable implements Runnable
{
	final Podcast_1626919803_6125d79f9a outer;

	Podcast_1626919803_6125d79f9a$TrackInfoErrorRunnable(Podcast_1626919803_6125d79f9a activity)
	{
		outer = activity;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
