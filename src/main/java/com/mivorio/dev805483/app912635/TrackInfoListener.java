package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). Taken by screens under one name with different methods; the item is the one the task was given. */
public interface TrackInfoListener extends TrackInfoTask.Client {

    default void onTrackInfoReady(TrackInfo2 info) {
    }

    default void onTrackInfo(TrackInfo2 info) {
    }

    default void onTrackInfoAvailable(AudioItem item, TrackInfo2 info) {
    }

    default void onTrackInfoLoaded(TrackInfo info) {
    }

    default void onTrackInfoFailed(String url, String message) {
        onTaskResult(null, TrackInfo2.empty());
    }

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTrackInfoReady(info);
        onTrackInfo(info);
        onTrackInfoAvailable(TrackInfoTask.itemOf(task), info);
        onTrackInfoLoaded(info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onTrackInfoFailed(url, error.getMessage());
    }
}
