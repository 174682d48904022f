package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483749$19 implements Runnable {
	final Audio483749 this$0;

	Audio483749$19(Audio483749 audio) {
		super();
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed, but dialog 2 is not shown here. The 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
