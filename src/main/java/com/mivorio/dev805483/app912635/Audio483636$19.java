package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483636$19 implements Runnable {
	final Audio483636 this$0;

	Audio483636$19(Audio483636 audio483636) {
		super();
		this$0 = audio483636;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
