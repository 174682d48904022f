/*
 * Listener gets each result after TrackInfo2.statusOf converts it, and empty() returns
 * TrackInfo2.empty() typed as this class.
 */
package com.mivorio.dev805483.app912635;

/** Track info under the name some screens take it by (see TrackInfo). */
public class DownloadResult extends StreamInfo {

    public interface Listener extends TrackInfoTask.Client {
        void onResult(DownloadResult info);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onResult(TrackInfo2.statusOf(info));
        }
    }

    public static DownloadResult empty() {
        return TrackInfo2.empty();
    }
}
