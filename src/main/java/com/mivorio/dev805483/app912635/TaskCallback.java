package com.mivorio.dev805483.app912635;

/**
 * What a screen hands a track-info task (see TrackInfoTask.Client). The response is the info (a
 * stream's status, or a file's tags as an AudioItem), or the cause when none could be had.
 */
public interface TaskCallback extends TrackInfoTask.Client {

    void handle(Object response);

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        if (task instanceof StreamInfoTask) {
            handle(info);
        } else {
            AudioItem.TrackType type = task instanceof AssetInfoTask ? AudioItem.TrackType.ASSET : AudioItem.TrackType.REMOTE;
            handle(new AudioItem(type, task.url, info.title, "", info.artist, info.album, info.year, null, info.genre, 0));
        }
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        handle(error);
    }
}
