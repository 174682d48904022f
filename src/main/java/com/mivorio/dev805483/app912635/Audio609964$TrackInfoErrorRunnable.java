/*
 * Runnable for the owner screen that closes its dialog 3 and then shows a long toast saying the
 * track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio609964$TrackInfoErrorRunnable implements Runnable
{
	final Audio609964 owner;

    Audio609964$TrackInfoErrorRunnable(final Audio609964 this$)
    {
    	owner = this$;
    }    
    
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

}
