/*
 * A Runnable that keeps only a reference to the outer object, which also serves as the Context for
 * Toast.makeText. Each run shows a new toast and leaves the track-info fields untouched.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Podcast_1626919781_743f34770d$TrackInfoErrorRunnable implements Runnable{
    final Podcast_1626919781_743f34770d   outer;
    Podcast_1626919781_743f34770d$TrackInfoErrorRunnable (Podcast_1626919781_743f34770d podcast_1626919781_743f34770d){
      super();
      outer = podcast_1626919781_743f34770d;
    }
    @Override
    public final void run(){
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
