package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The item is the one the task was given. */
public interface RequestTrackInfoListener extends TrackInfoTask.Client {

    void onRequestTrackInfo(AudioItem item, TrackInfo2 info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onRequestTrackInfo(TrackInfoTask.itemOf(task), TrackInfo2.statusOf(info));
    }
}
