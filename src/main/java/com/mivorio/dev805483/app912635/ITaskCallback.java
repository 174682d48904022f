package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The results hold the info, or the cause when none could be had. */
public interface ITaskCallback extends TrackInfoTask.Client {

    void onResult(Object[] results);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onResult(new Object[]{TrackInfo2.statusOf(info)});
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onResult(new Object[]{error});
    }
}
