/*
 * Turns task callbacks into success or failure. A result goes to success with the task's URL. A
 * failure goes to failure with TrackInfo2.empty() and the failing URL, and the code and exception
 * are dropped.
 */
package com.mivorio.dev805483.app912635;

/**
 * What a screen hands a track-info task (see TrackInfoTask.Client): success with the info found
 * (type T), failure with the empty info (type R), each with the URL asked for.
 */
public interface Callback<T, R> extends TrackInfoTask.Client {

    void success(String url, T result);

    void failure(String url, R result);

    @Override
    @SuppressWarnings("unchecked")
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        success(task.url, (T) info);
    }

    @Override
    @SuppressWarnings("unchecked")
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        failure(url, (R) TrackInfo2.empty());
    }
}
