/*
 * Lets a screen implement only onTrackInfoComplete; the default onTaskResult passes it the info
 * through TrackInfo2.statusOf.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface OnTrackInfoCompleteListener extends TrackInfoTask.Client {

    void onTrackInfoComplete(TrackInfo2 info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTrackInfoComplete(TrackInfo2.statusOf(info));
    }
}
