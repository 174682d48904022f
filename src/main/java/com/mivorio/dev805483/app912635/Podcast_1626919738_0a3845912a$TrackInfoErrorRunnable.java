/*
 * Runnable holding only the outer activity; it is the failure counterpart of the fallback and
 * loaded classes. Those two show dialog 2 with fresh fields, while this one ends the request with
 * R.string.unable_to_get_track_info.
 */
package com.mivorio.dev805483.app912635;

import android.widget.Toast;

 final class     Podcast_1626919738_0a3845912a$TrackInfoErrorRunnable
    implements Runnable {
    private final  Podcast_1626919738_0a3845912a               outer;

             Podcast_1626919738_0a3845912a$TrackInfoErrorRunnable(Podcast_1626919738_0a3845912a activity)
    {
        super();
        this.outer = activity;
    }

    /**
     * Removes dialog 3 and shows a long toast. The info fields are left unchanged and dialog 2 is
     * not shown.
     */
    @Override
    public final void run() {
        //noinspection deprecation,deprecation
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
