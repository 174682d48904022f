package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface AssetInfoListener extends TrackInfoTask.Client {

    void onInfoLoaded(String title, String album, String artist, String year);

    void onInfoFailed();

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onInfoLoaded(info.title, info.album, info.artist, info.year);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onInfoFailed();
    }
}
