package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface TrackInfoTaskResultsListener extends TrackInfoTask.Client {

    void onTrackInfoTaskResult(DownloadResult info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTrackInfoTaskResult(TrackInfo2.statusOf(info));
    }
}
