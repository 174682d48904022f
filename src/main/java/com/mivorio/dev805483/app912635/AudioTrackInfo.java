/*
 * Gives TrackInfo2's empty value and a downcast of this object to TrackInfo2, under the
 * AudioTrackInfo name.
 */
package com.mivorio.dev805483.app912635;

/** Track info under the name some screens take it by (see TrackInfo). */
public class AudioTrackInfo extends MetadataResult {

    public static AudioTrackInfo empty() {
        return TrackInfo2.empty();
    }

    public TrackInfo2 createTrackInfo() {
        return (TrackInfo2) this;
    }
}
