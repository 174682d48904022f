package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). */
public interface CompletionHandler extends TrackInfoTask.Client {

    void onComplete(DownloadResult info);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onComplete(TrackInfo2.statusOf(info));
    }
}
