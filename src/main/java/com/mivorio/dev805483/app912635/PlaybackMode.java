/*
 * Its two constants are the PlayerType objects themselves, so == comparisons match.
 */
package com.mivorio.dev805483.app912635;

/** Another name of PlayerType; its values are PlayerType's. */
public interface PlaybackMode {
    PlayerType STREAM = PlayerType.STREAM;
    PlayerType DOWNLOAD = PlayerType.DOWNLOAD;
}
