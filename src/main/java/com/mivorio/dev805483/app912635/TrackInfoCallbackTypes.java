/*
 * Declares the package-private listener TrackInfoCallback; being package-private lets it live in a
 * file of another name. Its defaults send a result to four methods and send a failure through
 * logHtml, then reportError. onTrackInfo(TrackInfo) and update get the raw info, so a file's tags
 * reach them, while handleTrackInfo and reportStatus get the status view. Inside TrackInfoTask the
 * plain name refers instead to the nested TrackInfoTask.TrackInfoCallback, a separate type.
 */
package com.mivorio.dev805483.app912635;

/*
 * The listener type some screens hand the track-info tasks under the name TrackInfoCallback. The
 * file TrackInfoCallback.java holds a class of that name written for another screen, which stays
 * out of the build; the screens that are built use the name as this interface (see
 * TrackInfoTask.Client).
 */

/**
 * Taken by screens under one name with different methods; a screen implements one set. The
 * item is the one the task was given.
 */
interface TrackInfoCallback extends TrackInfoTask.Client {
    default void update(AudioItem item, TrackInfo info) {
    }

    /**
     * Returns 0 for every code unless a screen overrides it.
     */
    default int compareResultTo(int code) {
        return 0;
    }

    /**
     * True only for FAILED (-1), the code carried by the empty info.
     */
    default boolean wasFailure(int code) {
        return code == TrackInfo.FAILED;
    }

    default void handleTrackInfo(AudioItem item, TrackInfo2 info) {
    }

    default void logHtml(String url) {
    }

    default void reportStatus(AudioItem item, TrackInfo2 info) {
    }

    /** Gets a file's tags too, as TrackInfoListener.onTrackInfo(TrackInfo) does. */
    default void onTrackInfo(TrackInfo info) {
    }

    /**
     * All four methods get the shared empty info. The cast selects the TrackInfo overload of
     * onTrackInfo.
     */
    default void reportError(AudioItem item) {
        onTrackInfo((TrackInfo) TrackInfo2.empty());
        update(item, TrackInfo2.empty());
        handleTrackInfo(item, TrackInfo2.empty());
        reportStatus(item, TrackInfo2.empty());
    }

    @Override
    default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
        AudioItem item = TrackInfoTask.itemOf(task);
        onTrackInfo((TrackInfo) info);
        update(item, info);
        handleTrackInfo(item, TrackInfo2.statusOf(info));
        reportStatus(item, TrackInfo2.statusOf(info));
    }

    @Override
    default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
        // logHtml runs before any empty info is delivered.
        logHtml(url);
        reportError(TrackInfoTask.itemOf(task));
    }
}
