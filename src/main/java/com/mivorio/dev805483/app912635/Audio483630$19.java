package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483630$19 implements Runnable {
    final Audio483630 this$0;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG; the toast replaces the info dialog.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio483630$19(Audio483630 audio483630) {
        this$0 = audio483630;
    }
}
