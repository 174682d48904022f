package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The item is the one the task was given. */
public interface TrackInfoTaskCompleteListener extends TrackInfoTask.Client {

    void trackInfoComplete(AudioItem item, TrackInfo2 info);

    void trackInfoTaskFailed(AudioItem item);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        trackInfoComplete(TrackInfoTask.itemOf(task), TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        trackInfoTaskFailed(TrackInfoTask.itemOf(task));
    }
}
