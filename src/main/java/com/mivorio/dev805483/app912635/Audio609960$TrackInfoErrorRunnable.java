/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched, with the owner as
 * the context.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609960$TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio609960 owner;

	Audio609960$TrackInfoErrorRunnable(Audio609960 audio609960)
	{
		owner = audio609960;
	}
}
