/*
 * Posted by Audio483606.onPrepareDialog when the progress dialog opens with no pending item: it
 * removes dialog 3 and shows a long toast that track info is unavailable.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483606$TrackInfoErrorRunnable
				implements Runnable
{
	final Audio483606 outer;
	
	Audio483606$TrackInfoErrorRunnable(final Audio483606 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		// Dialog 3 is removed before the long toast so the two are not shown together.
		outer.removeDialog(3);
		Toast.makeText(outer,
				       R.string.unable_to_get_track_info,
				       Toast.LENGTH_LONG).show();
	}
}
