package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483590$19 implements Runnable {
    final Audio483590 this$0;

    Audio483590$19(Audio483590 audio483590) {
        this.this$0 = audio483590;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Removes dialog 3 and shows a toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
