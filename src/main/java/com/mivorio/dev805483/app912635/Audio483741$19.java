package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483741$19 implements Runnable {
	final Audio483741 this$0;
	
	Audio483741$19(Audio483741 paramAudio483741) {
		this.this$0 = paramAudio483741;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
