/*
 * Sends the status view of a result to trackInfoReady, and sends a failure to trackInfoError
 * alone, with no empty info. It is a separate type from TrackInfoTask.TrackInfoTaskListener.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface TrackInfoTaskListener extends TrackInfoTask.Client {

    void trackInfoReady(TrackInfo2 info);

    void trackInfoError();

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        trackInfoReady(TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        trackInfoError();
    }
}
