/*
 * Runnable that removes dialog 3 and tells the user in a long toast that track info could not be
 * obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class Audio483712$UnableToGetInfoToast implements Runnable {
    final Audio483712 owner;
    
    Audio483712$UnableToGetInfoToast(final Audio483712 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // No track info dialog is shown.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
