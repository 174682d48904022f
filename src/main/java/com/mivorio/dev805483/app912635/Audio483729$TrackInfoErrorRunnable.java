/*
 * Posted by Audio483729.onPrepareDialog when no item is pending; it removes progress dialog 3 and
 * shows a long failure toast.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483729$TrackInfoErrorRunnable
implements Runnable
{
	
	Audio483729$TrackInfoErrorRunnable(Audio483729 audio)
	{
		outer = audio;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio483729 outer;
}
