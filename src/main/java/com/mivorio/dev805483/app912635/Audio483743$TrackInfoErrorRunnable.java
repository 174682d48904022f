/*
 * Closes the owner's dialog 3 and shows a long toast that the track info could not be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class ToastRunnable implements Runnable {

    final Audio483743 owner;

    ToastRunnable (Audio483743 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
