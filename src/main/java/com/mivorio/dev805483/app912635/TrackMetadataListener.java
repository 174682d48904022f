package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface TrackMetadataListener extends TrackInfoTask.Client {

    void onMetadata(String title, String album, String artist, String year);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onMetadata(info.title, info.album, info.artist, info.year);
    }
}
