package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The result is the info, or the cause when none could be had. */
public interface TaskCompleteListener extends TrackInfoTask.Client {

    void onTaskComplete(Object result);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTaskComplete(info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onTaskComplete(error);
    }
}
