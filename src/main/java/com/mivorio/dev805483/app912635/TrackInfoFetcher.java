package com.mivorio.dev805483.app912635;

/** The stream task under the name one screen's listener is nested in (see StreamInfoTask). */
public class TrackInfoFetcher extends StreamInfoTask {

    /** DownloadListener2 under the result method one screen's listener classes use. */
    public interface Listener extends DownloadListener2 {
        void onTrackInfo(TrackInfo2 info);

        @Override
        default void onResult(DownloadResult info) {
            onTrackInfo((TrackInfo2) info);
        }
    }

    public TrackInfoFetcher(Client listener) {
        super(listener);
    }
}
