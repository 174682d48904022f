/*
 * Its empty() returns TrackInfo2.empty(), so that value must be assignable to StreamInfo.
 */
package com.mivorio.dev805483.app912635;

/** Track info under the name some screens take it by (see TrackInfo). */
public class StreamInfo extends TrackInfo {

    public static StreamInfo empty() {
        return TrackInfo2.empty();
    }
}
