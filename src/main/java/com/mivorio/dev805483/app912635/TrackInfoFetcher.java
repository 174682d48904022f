package com.mivorio.dev805483.app912635;

/** The stream task under the name one screen's listener is nested in (see StreamInfoTask). */
public class TrackInfoFetcher extends StreamInfoTask {

    /** Told the URL and code when the status page can't be had, then handed the empty info. */
    public interface Listener extends Client {
        void onTrackInfo(TrackInfo2 info);

        void onError(String url, int code);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onTrackInfo(info);
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            onError(url, code);
            onTrackInfo(TrackInfo2.empty());
        }
    }

    public TrackInfoFetcher(Client listener) {
        super(listener);
    }
}
