/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be fetched. No
 * owner fields change.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

    final class TrackInfoFailedRunnable implements Runnable {
        private final Audio483621 owner;

        TrackInfoFailedRunnable(Audio483621 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
