/*
 * A PlayerType value can be passed wherever PlaybackMode, StreamingMode, StreamType or
 * DownloadMode is expected, since the enum implements all four.
 */
package com.mivorio.dev805483.app912635;

/**
 * How the podcast and audio screens play a remote track: STREAM plays it from the network,
 * DOWNLOAD plays a downloaded (cached) copy first. Chosen in PodcastPreferences.
 */
public enum PlayerType implements PlaybackMode, StreamingMode, StreamType, DownloadMode {
    STREAM,
    DOWNLOAD
}
