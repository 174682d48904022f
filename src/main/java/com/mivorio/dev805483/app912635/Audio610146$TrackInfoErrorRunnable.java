/*
 * A Runnable holding only the activity; it discards dialog 3 and makes a Toast, so run belongs on
 * the main thread, for example through a Handler post.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audio610146$TrackInfoErrorRunnable implements Runnable
{
	Audio610146$TrackInfoErrorRunnable(Audio610146 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio610146 activity;
}
