package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The response is the info, or the cause when none could be had. */
public interface TaskCallback extends TrackInfoTask.Client {

    void handle(Object response);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        handle(info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        handle(error);
    }
}
