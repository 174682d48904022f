/*
 * Turns a task's result into calls to every one of its default methods, so a screen overrides only
 * the ones it needs. onTrackInfoAvailable is called first, with the task's item; deliver then
 * calls all the others in a fixed order. A failure reaches the same methods as the empty info, the
 * item-less ones through onTrackInfoFailed.
 */
package com.mivorio.dev805483.app912635;

/** What a screen hands a track-info task (see TrackInfoTask.Client). Taken by screens under one name with different methods; the item is the one the task was given. */
public interface TrackInfoListener extends TrackInfoTask.Client {

    default void onTrackInfoReady(TrackInfo2 info) {
    }

    default void onTrackInfo(TrackInfo2 info) {
    }

    default void onTrackInfoAvailable(AudioItem item, TrackInfo2 info) {
    }

    default void onTrackInfoLoaded(TrackInfo info) {
    }

    /**
     * The onTrackInfo and onTrackInfoReady overloads are chosen at compile time by the casts in
     * deliver, and each receives the same object.
     */
    default void onTrackInfo(TrackInfo info) {
    }

    default void onTrackInfo(TrackDetails info) {
    }

    default void onTrackInfo(TrackMetadata info) {
    }

    default void onTrackInfoReady(TrackInfo info) {
    }

    default void onTrackInfoReceived(TrackInfo info) {
    }

    default void onInfoLoaded(TrackInfo info) {
    }

    default void onInfoReceived(TrackInfo info) {
    }

    default void onMetadataLoaded(TrackInfo info) {
    }

    default void onResult(TrackInfo info) {
    }

    /** Unless a screen takes the failure itself, the methods without an item get the empty info. */
    default void onTrackInfoFailed(String url, String message) {
        // A screen that overrides this without calling the default leaves every other method
        // without an empty info on failure.
        deliver(TrackInfo2.empty());
    }

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        onTrackInfoAvailable(TrackInfoTask.itemOf(task), TrackInfo2.statusOf(info));
        deliver(info);
    }

    /** The item-taking method has no failure method of its own: it gets the item and the empty info. */
    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        onTrackInfoAvailable(TrackInfoTask.itemOf(task), TrackInfo2.empty());
        // The message comes from the cause the task stored. By this point onTrackInfoAvailable has
        // already been called.
        onTrackInfoFailed(url, error.getMessage());
    }

    // onTrackInfoReady(TrackInfo2) reads a stream's status; the other methods read a file's tags too.
    private void deliver(TrackInfo2 info) {
        onTrackInfoReady(TrackInfo2.statusOf(info));
        // Resolves to the TrackInfo2 overload with the raw info. The onTrackInfoReady((TrackInfo)
        // info) call below also passes the raw info, unlike the TrackInfo2 overload above.
        onTrackInfo(info);
        onTrackInfoLoaded(info);
        onTrackInfo((TrackInfo) info);
        onTrackInfo((TrackDetails) info);
        onTrackInfo((TrackMetadata) info);
        onTrackInfoReady((TrackInfo) info);
        onTrackInfoReceived(info);
        onInfoLoaded(info);
        onInfoReceived(info);
        onMetadataLoaded(info);
        onResult(info);
    }
}
