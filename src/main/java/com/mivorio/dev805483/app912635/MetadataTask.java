/*
 * Makes StreamInfoTask available as MetadataTask. It also gives screens a Listener whose default
 * onTaskResult passes each result on to three hook methods, and two empty interfaces that put
 * top-level listener types under nested names.
 */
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
            // All three hooks get the statusOf result in this order, so a screen that overrides
            // only one of them still gets every result; statusOf runs once per hook.
            onMetadataLoaded(TrackInfo2.statusOf(info));
            onMetadata(TrackInfo2.statusOf(info));
            onMetadataReady(TrackInfo2.statusOf(info));
        }
    }

    /** The top-level DownloadListener2 under the name one screen's listener class takes it by. */
    public interface DownloadListener extends com.mivorio.dev805483.app912635.DownloadListener2 {
    }

    /** The top-level TrackInfoListener, under the name one screen's listener class takes it by. */
    public interface TrackInfoListener extends com.mivorio.dev805483.app912635.TrackInfoListener {
    }

    public MetadataTask(Client listener) {
        super(listener);
    }
}
