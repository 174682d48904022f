/*
 * Adds the shared empty instance and the statusOf mapping that listener types apply before they
 * hand info to methods that read stream status. Each nested listener type turns the task's single
 * result callback into its own method names. On failure these types inherit Client's default,
 * which delivers the empty info as a result.
 */
package com.mivorio.dev805483.app912635;

/**
 * The track info the tasks hand out. It is a sub-type of every other name of track info (see
 * TrackInfo), so each screen can take it under the name it uses.
 */
public class TrackInfo2 extends TrackDetails {

    public interface Callback extends TrackInfoTask.Client {
        default void onTrackInfo(TrackInfo2 info) {
        }

        default void onTrackInfoUpdated(TrackInfo2 info) {
        }

        /**
         * Both methods get the mapped info, so a file's tags reach neither of them.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfo(statusOf(info));
            onTrackInfoUpdated(statusOf(info));
        }
    }

    public interface Listener extends TrackInfoTask.Client {
        void onTrackInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfo(statusOf(info));
        }
    }

    public interface OnUpdateListener extends TrackInfoTask.Client {
        void onGotInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onGotInfo(statusOf(info));
        }
    }

    public interface TrackInfoListener extends TrackInfoTask.Client {
        void setInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            setInfo(statusOf(info));
        }
    }

    /**
     * This is the one empty instance. empty(), none() and createEmpty() all return it, so
     * comparing with == against any of them works.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    static {
        EMPTY.setFailed();
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /**
     * What the listener methods that read a stream's status get: a file's tags carry no status,
     * so for them it is the empty info, on which the screens show the item without a status.
     */
    static TrackInfo2 statusOf(TrackInfo2 info) {
        // Example: a readTags result has tags set to true, so it maps to EMPTY; a stream result,
        // or EMPTY itself (whose tags flag is false), passes through unchanged.
        return info.tags ? EMPTY : info;
    }

    public static TrackInfo2 none() {
        return EMPTY;
    }

    public static TrackInfo2 createEmpty() {
        return EMPTY;
    }
}
