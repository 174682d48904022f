package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483609$19 implements Runnable {
	final Audio483609	this$0;
	
	Audio483609$19(final Audio483609 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		// Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
		this$0.removeDialog(3);		
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
