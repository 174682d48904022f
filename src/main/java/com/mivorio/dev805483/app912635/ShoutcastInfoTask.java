/*
 * StreamInfoTask subclass whose only addition is a Listener. That Listener's onTaskResult sends
 * one result to four default no-op methods, so a screen overrides whichever one it uses.
 */
package com.mivorio.dev805483.app912635;

/** The stream task under the name some screens use (see StreamInfoTask). */
public class ShoutcastInfoTask extends StreamInfoTask {

    /** Taken by screens under one name with different methods; a screen implements one. */
    public interface Listener extends Client {
        default void onShoutcastInfo(ShoutcastInfo info) {
        }

        default void onShoutcastInfo(DownloadResult info) {
        }

        default void onMetadataLoaded(StreamMetadata info) {
        }

        default void onInfoReady(TrackInfo2 info) {
        }

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            // All four methods run on every result, in this order, each with statusOf(info). The
            // casts choose between the two onShoutcastInfo overloads.
            onShoutcastInfo((ShoutcastInfo) TrackInfo2.statusOf(info));
            onShoutcastInfo((DownloadResult) TrackInfo2.statusOf(info));
            onMetadataLoaded(TrackInfo2.statusOf(info));
            onInfoReady(TrackInfo2.statusOf(info));
        }
    }

    public ShoutcastInfoTask(Client listener) {
        super(listener);
    }
}
