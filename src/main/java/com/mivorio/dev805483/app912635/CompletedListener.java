package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client); T is the info type it takes. */
public interface CompletedListener<T> extends TrackInfoTask.Client {

    void onCompleted(T info);

    @Override
    @SuppressWarnings("unchecked")
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onCompleted((T) TrackInfo2.statusOf(info));
    }
}
