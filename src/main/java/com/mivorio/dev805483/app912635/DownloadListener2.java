package com.mivorio.dev805483.app912635;

/**
 * What a screen hands a track-info task (see TrackInfoTask.Client). Told the URL and code when
 * a stream's status page can't be had, then handed the empty info.
 */
public interface DownloadListener2 extends TrackInfoTask.Client {

    void onResult(DownloadResult info);

    void onError(String url, int code);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onResult(info);
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onError(url, code);
        onResult(TrackInfo2.empty());
    }
}
