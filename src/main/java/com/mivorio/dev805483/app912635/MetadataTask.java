package com.mivorio.dev805483.app912635;

/** The stream task under the name some screens use (see StreamInfoTask). */
public class MetadataTask extends StreamInfoTask {

    /** Taken by screens under one name with different methods; a screen implements one. */
    public interface Listener extends Client {
        default void onMetadataLoaded(DownloadResult info) {
        }

        default void onMetadata(DownloadResult info) {
        }

        default void onMetadataReady(DownloadResult info) {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onMetadataLoaded(TrackInfo2.statusOf(info));
            onMetadata(TrackInfo2.statusOf(info));
            onMetadataReady(TrackInfo2.statusOf(info));
        }
    }

    public MetadataTask(Client listener) {
        super(listener);
    }
}
