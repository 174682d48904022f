/*
 * Passes each result through TrackInfo2.statusOf before onInfoChanged; failures are left to
 * TrackInfoTask.Client.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface InfoCallback extends TrackInfoTask.Client {

    void onInfoChanged(TrackInfo2 info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onInfoChanged(TrackInfo2.statusOf(info));
    }
}
