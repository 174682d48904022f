package com.mivorio.dev805483.app912635;

/** TrackInfoTaskHandler under the other name one screen uses. */
public interface TrackInfoTaskHandler2<A, B> extends TrackInfoTaskHandler<A, B> {
}
