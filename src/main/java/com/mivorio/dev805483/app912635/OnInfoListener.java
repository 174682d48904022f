package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface OnInfoListener extends TrackInfoTask.Client {

    void onInfo(TrackInfo2 info);

    void onInfoFailed();

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onInfo(TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onInfoFailed();
    }
}
