/*
 * Runnable holding only the activity, used when a track-info lookup cannot finish. It touches none
 * of the trackInfo fields and leaves showingTrackInfo unchanged, so the last dialog values stay in
 * place.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919735_74e450dbaf$TrackInfoErrorRunnable
	implements Runnable
{
	final Podcast_1626919735_74e450dbaf outer;

	Podcast_1626919735_74e450dbaf$TrackInfoErrorRunnable(Podcast_1626919735_74e450dbaf activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		// Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
