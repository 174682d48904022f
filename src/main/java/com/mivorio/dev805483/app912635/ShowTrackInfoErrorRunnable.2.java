/*
 * Runnable that removes dialog 3 from the owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
    final Podcast_1626919796_81c6415d46 owner;

    ShowTrackInfoErrorRunnable(Podcast_1626919796_81c6415d46 owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
