/*
 * Copies artist and album from a TrackInfo and turns its year text into a Long; one shared EMPTY,
 * built from TrackInfo2.empty(), is what empty() returns.
 */
package com.mivorio.dev805483.app912635;

/**
 * The tags of an asset or remote file as one screen takes them: the year is a Long (null when
 * the file has none that is a number). AudioInfo.empty() stands for "no info".
 */
public class AudioInfo {

    private static final AudioInfo EMPTY = new AudioInfo(TrackInfo2.empty());

    public final String artist;
    public final String album;
    public final Object year;

    AudioInfo(TrackInfo info) {
        artist = info.artist;
        album = info.album;
        Long number = null;
        try {
            // The text is trimmed first, so " 1999 " gives 1999, while "1999a" or a text of only
            // spaces throws NumberFormatException and leaves year null.
            number = Long.valueOf(info.year.trim());
        } catch (NumberFormatException e) {
            // no year, or not a number
        }
        year = number;
    }

    public static AudioInfo empty() {
        return EMPTY;
    }
}
