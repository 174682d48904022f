/*
 * Runnable posted by Audio483668.onPrepareDialog when the progress dialog opens with no pending
 * item. It closes that dialog and tells the user that no track info could be found.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483668$TrackInfoErrorRunnable
	implements Runnable
{
	Audio483668$TrackInfoErrorRunnable(Audio483668 outer)
	{
		this.outer	= outer;
	}
	
	final Audio483668		outer;

	@Override
	public final void run()
	{
		// Closes dialog 3 and reports the failure with a long toast instead of showing the track
		// info.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
