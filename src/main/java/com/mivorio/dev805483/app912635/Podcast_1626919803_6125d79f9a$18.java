package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Podcast_1626919803_6125d79f9a$18 implements Runnable
{
	final Podcast_1626919803_6125d79f9a this$0;

	Podcast_1626919803_6125d79f9a$18(Podcast_1626919803_6125d79f9a activity)
	{
		this$0 = activity;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0,R.string.unable_to_get_track_info,1).show();
	}
}
