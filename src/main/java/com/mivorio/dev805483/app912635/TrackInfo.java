/*
 * Holds one track-info result as public fields, which are filled by one of three package-private
 * setters. setStream fills a stream's status figures, setTags fills a file's tags, and setFailed
 * marks the shared "no info" value. setStream copies each stream figure into several fields, and
 * the song title and the title tag share the single field title, which every title-like getter
 * returns. The tags flag that setTags raises is what TrackInfo2.statusOf checks to keep a file's
 * tags away from readers of stream status.
 */
package com.mivorio.dev805483.app912635;

/**
 * What a track-info task found out about a track: for a live stream the figures of its
 * SHOUTcast status page (listeners, bitrate, online status and the song now playing), for an
 * asset or a remote file its tags (title, artist, album, year, genre). The screens read it
 * under several class names (TrackInfo2, StreamInfo, DownloadResult, ...); each of them is a
 * sub-type of this class, and the tasks hand out TrackInfo2, which is all of them at once.
 * Several screens read one field under different names; those names hold the same value.
 * TrackInfo2.empty() is the one shared "no info" value, compared by reference.
 */
public class TrackInfo {

    /** getResultCode() of the "no info" value; every other info has code 0. */
    public static final int FAILED = -1;

    // Tags; never null.
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";
    // No task reads a comment tag (MediaMetadataRetriever has none), so it stays empty.
    public String comment = "";

    // Stream status: 0 means offline.
    public int status;
    /**
     * These status fields are copies of status. They stay equal only while they are written
     * through setStream; assigning one of them directly leaves the others unchanged.
     */
    public int online;
    public int streamStatus;
    public int serverStatus;
    public int onlineStatus;
    public int statusCode;

    /**
     * Both are set from setStream's currentListeners argument.
     */
    public int currentListeners;
    public int listeners;

    // The second figure of the current listeners line.
    public int uniqueListeners;
    /**
     * setStream sets all five of these to its uniqueListeners argument.
     */
    public int totalListeners;
    public int listenerLimit;
    public int maxCurrentListeners;
    public int currentListenersLimit;
    public int listenerCapacity;

    /**
     * Each of these three is set from its own setStream argument.
     */
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Stays 0 unless setFailed runs on this object.
     */
    private int resultCode;

    // Set for a file's tags, which carry no stream status (see TrackInfo2.statusOf).
    boolean tags;

    /**
     * Returns the same shared TrackInfo2 instance as TrackInfo2.empty(), so callers may compare a
     * result against it with ==.
     */
    public static TrackInfo empty() {
        return TrackInfo2.empty();
    }

    /**
     * Example: setStream(1, 12, 30, 100, 9, 128, "Song") sets the six status fields to 1,
     * currentListeners and listeners to 12, uniqueListeners and its five copies to 9,
     * peakListeners to 30, maxListeners to 100, bitrate to 128 and title to "Song". It leaves
     * artist, album, year, genre and the tags flag as they were.
     */
    final void setStream(int status, int currentListeners, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.status = status;
        online = status;
        streamStatus = status;
        serverStatus = status;
        onlineStatus = status;
        statusCode = status;
        this.currentListeners = currentListeners;
        listeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        totalListeners = uniqueListeners;
        listenerLimit = uniqueListeners;
        maxCurrentListeners = uniqueListeners;
        currentListenersLimit = uniqueListeners;
        listenerCapacity = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // The song now playing goes into title, so getSongTitle and all its aliases return it for
        // a stream.
        title = songTitle;
    }

    /**
     * Fills the tag fields and raises the tags flag; from then on statusOf hands status readers
     * the empty info instead of this object.
     */
    final void setTags(String title, String artist, String album, String year, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
        tags = true;
    }

    /**
     * Gives this object the code FAILED; TrackInfo2's static initializer calls it on the shared
     * empty instance.
     */
    final void setFailed() {
        resultCode = FAILED;
    }

    public int getResultCode() {
        return resultCode;
    }

    /** The song a stream is playing, or the title tag of a file; "" when there is none. */
    public String getSongTitle() {
        return title;
    }

    /**
     * Every getter from here down to getMessage returns the same title field through getSongTitle,
     * whatever its name.
     */
    public String getStreamTitle() {
        return getSongTitle();
    }

    public String getTitle() {
        return getSongTitle();
    }

    public String getCurrentSong() {
        return getSongTitle();
    }

    public String getNowPlaying() {
        return getSongTitle();
    }

    public String getStreamName() {
        return getSongTitle();
    }

    public String getDescription() {
        return getSongTitle();
    }

    public String description() {
        return getSongTitle();
    }

    public String getSummary() {
        return getSongTitle();
    }

    public String getInfo() {
        return getSongTitle();
    }

    public String getText() {
        return getSongTitle();
    }

    public String getDetails() {
        return getSongTitle();
    }

    public String getSubtitle() {
        return getSongTitle();
    }

    public String getMessage() {
        return getSongTitle();
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
