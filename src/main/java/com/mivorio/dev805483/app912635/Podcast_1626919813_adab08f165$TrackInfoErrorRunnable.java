/*
 * A Runnable for a failed track-info lookup that needs only the outer activity, which is used for
 * removeDialog(3) and as the Context of the long unable_to_get_track_info toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919813_adab08f165$TrackInfoErrorRunnable
	implements Runnable
{
	
	final Podcast_1626919813_adab08f165 outer;
	
	Podcast_1626919813_adab08f165$TrackInfoErrorRunnable(Podcast_1626919813_adab08f165 podcast_1626919813_adab08f165)
	{
		outer = podcast_1626919813_adab08f165;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed before the message appears.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
