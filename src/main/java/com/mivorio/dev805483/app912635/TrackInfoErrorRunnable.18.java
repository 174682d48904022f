/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements
		Runnable
{
	final Audio610132 owner;
	
	TrackInfoErrorRunnable(final Audio610132 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);	// Progress dialog for getting the track info
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
