/*
 * Passes processResponse the task's URL and the status view of the result. On failure it passes
 * the URL the task reported, together with the empty info.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface TrackInfo2Callback extends TrackInfoTask.Client {

    void processResponse(String url, TrackInfo2 info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        processResponse(task.url, TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        processResponse(url, TrackInfo2.empty());
    }
}
