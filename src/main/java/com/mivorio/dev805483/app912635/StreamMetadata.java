/*
 * Holds no state of its own; none() is just empty(), and both return what TrackInfo2.empty()
 * returns.
 */
package com.mivorio.dev805483.app912635;

/** Track info under the name some screens take it by (see TrackInfo). */
public class StreamMetadata extends DownloadResult {

    public static StreamMetadata empty() {
        return TrackInfo2.empty();
    }

    public static StreamMetadata none() {
        return empty();
    }
}
