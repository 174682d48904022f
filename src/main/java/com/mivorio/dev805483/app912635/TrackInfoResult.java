package com.mivorio.dev805483.app912635;

/** Track info under the name some screens take it by (see TrackInfo). */
public class TrackInfoResult extends TrackMetadata {
}
