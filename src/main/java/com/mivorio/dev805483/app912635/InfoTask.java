/*
 * Callback splits each result into its album, artist and year fields, and the constructor passes
 * the listener to AssetInfoTask unchanged.
 */
package com.mivorio.dev805483.app912635;

/** The asset task under the name some screens use (see AssetInfoTask). */
public class InfoTask extends AssetInfoTask {

    public interface Callback extends Client {
        void onMetadata(String album, String artist, String year);

        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onMetadata(info.album, info.artist, info.year);
        }
    }

    public InfoTask(Client listener) {
        super(listener);
    }
}
