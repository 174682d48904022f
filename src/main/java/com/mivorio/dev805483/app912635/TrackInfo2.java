package com.mivorio.dev805483.app912635;

/**
 * The track info the tasks hand out. It is a sub-type of every other name of track info (see
 * TrackInfo), so each screen can take it under the name it uses.
 */
public class TrackInfo2 extends FileInfo {

    public interface Callback extends TrackInfoTask.Client {
        default void onTrackInfo(TrackInfo2 info) {
        }

        default void onTrackInfoUpdated(TrackInfo2 info) {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfo(info);
            onTrackInfoUpdated(info);
        }
    }

    public interface Listener extends TrackInfoTask.Client {
        void onTrackInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfo(info);
        }
    }

    public interface OnUpdateListener extends TrackInfoTask.Client {
        void onGotInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onGotInfo(info);
        }
    }

    public interface TrackInfoListener extends TrackInfoTask.Client {
        void setInfo(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            setInfo(info);
        }
    }

    private static final TrackInfo2 EMPTY = new TrackInfo2();

    static {
        EMPTY.setFailed();
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    public static TrackInfo2 none() {
        return EMPTY;
    }

    public static TrackInfo2 createEmpty() {
        return EMPTY;
    }
}
