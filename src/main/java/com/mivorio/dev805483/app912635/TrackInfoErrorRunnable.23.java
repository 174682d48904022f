/*
 * Dismisses the activity's dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying track info could not be fetched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
        final Podcast_1626919710_3382cdb35b activity;
        
        TrackInfoErrorRunnable(Podcast_1626919710_3382cdb35b activity) {
            this.activity = activity;
        }
        
        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
        }
    }
