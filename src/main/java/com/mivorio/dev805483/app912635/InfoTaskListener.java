package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). Taken by screens under one name with different methods; the item is the one the task was given. */
public interface InfoTaskListener extends TrackInfoTask.Client {

    default void onInfoReady(TrackInfo2 info) {
    }

    default void onTrackInfoReady(AudioItem item, TrackInfo2 info) {
    }

    default void onTrackInfoCanceled(AudioItem item, TrackInfo2 info) {
    }

    default void onFileInfoReady(FileInfo info) {
    }

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onInfoReady(TrackInfo2.statusOf(info));
        onTrackInfoReady(TrackInfoTask.itemOf(task), TrackInfo2.statusOf(info));
        onFileInfoReady(info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onInfoReady(TrackInfo2.empty());
        onTrackInfoCanceled(TrackInfoTask.itemOf(task), TrackInfo2.empty());
    }

    @Override
    default void onTaskCancelled(TrackInfoTask task) {
        onTrackInfoCanceled(TrackInfoTask.itemOf(task), TrackInfo2.empty());
    }
}
