/*
 * Passes handle the task's item and the status view of the info. The casts to A and B are
 * unchecked, so a mismatched type fails inside the implementation of handle, not here.
 */
package com.mivorio.dev805483.app912635;

/**
 * What a screen hands a track-info task (see TrackInfoTask.Client); A is the item type, B the
 * info type it takes. The item is the one the task was given.
 */
public interface TrackInfoTaskHandler<A, B> extends TrackInfoTask.Client {

    void handle(A item, B info);

    @Override
    @SuppressWarnings("unchecked")
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        handle((A) TrackInfoTask.itemOf(task), (B) TrackInfo2.statusOf(info));
    }
}
