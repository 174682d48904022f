package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The task knows no AudioItem; it hands null. */
public interface RequestTrackInfoListener extends TrackInfoTask.Client {

    void onRequestTrackInfo(AudioItem item, TrackInfo2 info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onRequestTrackInfo(null, info);
    }
}
