package com.mivorio.dev805483.app912635;

/** Holds the listener types one screen hands the track-info tasks under (see TrackInfoTask). */
public final class ShoutcastHelper {

    public interface TrackInfoListener extends TrackInfoTask.Client {
        void onInfoReady(TrackInfo2 info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onInfoReady(TrackInfo2.statusOf(info));
        }
    }

    public interface TrackInfoListener2 extends TrackInfoListener {
    }

    private ShoutcastHelper() {
    }
}
