package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The result is the info. */
public interface TaskCompleteListener extends TrackInfoTask.Client {

    void onTaskComplete(Object result);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTaskComplete(TrackInfo2.statusOf(info));
    }
}
