package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). The task knows no AudioItem; it hands null. */
public interface TrackInfoTaskCompleteListener extends TrackInfoTask.Client {

    void trackInfoComplete(AudioItem item, TrackInfo2 info);

    void trackInfoTaskFailed(AudioItem item);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        trackInfoComplete(null, info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        trackInfoTaskFailed(null);
    }
}
