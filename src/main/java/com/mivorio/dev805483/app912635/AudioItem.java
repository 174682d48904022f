/*
 * Holds one immutable track. The constructor copies each of its ten values into every field that
 * names it, so the address, title, artist, album, date, duration and kind can be read under many
 * names. TrackType turns the tokens of the resource arrays into kinds, and the kind decides the
 * tests below: remote, downloadable, local, live or shareable. Sameness goes by type, uri and
 * title, never by the shared empty item. The item travels in Intent extras as a Parcelable that
 * writes the ten values once and rebuilds every alias through the constructor.
 */
package com.mivorio.dev805483.app912635;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. Items are made by Playlist.PlaylistBuilder from the four resource
 * arrays of a screen (or from the items of a feed) and by Playlist.PlaylistLoader from a saved
 * playlist file. They are never changed afterwards; the screens read the fields under the names
 * each of them uses, so every name of a field holds the same value.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, from the screen's track types array. The tokens in the array are
     * "asset" (a file under the app's assets, in the playlist's folder), "file" (a file on the
     * device), "remote" (a file on a web server, which can be downloaded and cached),
     * "stream" (a live Shoutcast/Icecast stream, never downloaded) and "feed" (the address of an
     * RSS 2.0 feed whose items with an enclosure become remote tracks when the playlist is
     * expanded). The constant names are accepted too.
     */
    public enum TrackType {
        ASSET("asset"), FILE("file"), REMOTE("remote"), LIVE_STREAM("stream"), FEED("feed");

        /**
         * The text fromToken compares against, without regard to case.
         */
        public final String token;

        TrackType(String token) {
            this.token = token;
        }

        /** Gives null for a token that names no type. */
        public static TrackType fromToken(String token) {
            // Both the token and the constant name are compared after trimming and without case: "
            // stream " and "Live_Stream" both give LIVE_STREAM, while "podcast" gives null, and so
            // does a null token.
            if (token != null) {
                String t = token.trim();
                for (TrackType type : values()) {
                    if (type.token.equalsIgnoreCase(t) || type.name().equalsIgnoreCase(t)) {
                        return type;
                    }
                }
            }
            return null;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * isLive and isStream are further names for the same LIVE_STREAM test.
         */
        public boolean isLive() {
            return isLiveStream();
        }

        public boolean isStream() {
            return isLiveStream();
        }
    }

    /** Gets the tags a track-info task found as an item (no URL for an asset); null when none. */
    public interface AudioItemInfoLoadedListener extends TrackInfoTask.Client {
        /**
         * The two defaults below route both outcomes of a TrackInfoTask into this one callback.
         */
        void onAudioItemInfoLoaded(AudioItem info);

        /**
         * Builds a bare item from the found tags: ASSET when the task had no URL, else REMOTE with
         * that URL as the address; description and date stay null and duration is 0, so only
         * title, artist, album, year and category (taken from the genre) carry data.
         */
        @Override
        default void onTaskResult(TrackInfoTask task, TrackInfo2 info) {
            onAudioItemInfoLoaded(new AudioItem(task.url == null ? TrackType.ASSET : TrackType.REMOTE, task.url,
                    info.title, null, info.artist, info.album, info.year, null, info.genre, 0));
        }

        @Override
        default void onTaskFailed(TrackInfoTask task, String url, int code, Exception error) {
            // A failed task also reaches onAudioItemInfoLoaded, as null, so an implementation
            // handles success and failure in one place.
            onAudioItemInfoLoaded(null);
        }
    }

    /**
     * Built once, so empty() always returns this same object and isSameAs can recognise it by
     * reference rather than by its fields.
     */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET, "", "", "", null, null, null, null, null, 0);

    // The track's address (asset path, file path or URL); also the key of AudioCacheService.
    public final String uri;
    /**
     * url through link below all repeat uri.
     */
    public final String url;
    public final String path;
    public final String location;
    public final String fileName;
    public final String mediaUrl;
    public final String link;

    public final String title;
    /**
     * name and songTitle repeat title.
     */
    public final String name;
    public final String songTitle;

    public final String description;

    public final String artist;
    /**
     * author and composer repeat artist.
     */
    public final String author;
    public final String composer;

    public final String album;
    /**
     * subtitle repeats album.
     */
    public final String subtitle;

    public final String year;

    // Raw publication date text of a feed item, as DateParser reads it.
    public final String date;
    /**
     * Every date alias below holds the same text as date.
     */
    public final String pubDate;
    public final String dateText;
    public final String dateString;
    public final String published;
    public final String publishedDate;
    public final String publishDate;
    public final String releaseDate;
    public final String publicationDate;

    public final String category;

    // Seconds; 0 when unknown.
    public final int duration;
    /**
     * durationSeconds repeats duration.
     */
    public final int durationSeconds;

    public final TrackType type;
    /**
     * The seven fields below all hold the same value as type.
     */
    public final TrackType source;
    public final TrackType trackType;
    public final TrackType stream;
    public final TrackType streamInfo;
    public final TrackType kind;
    public final TrackType mediaType;
    public final TrackType sourceType;

    /**
     * The only place any field is set; each parameter fills its field and all its aliases, so a
     * new alias must be assigned here as well or it stays null.
     */
    public AudioItem(TrackType type, String uri, String title, String description, String artist,
                     String album, String year, String date, String category, int duration) {
        this.uri = uri;
        this.url = uri;
        this.path = uri;
        this.location = uri;
        this.fileName = uri;
        this.mediaUrl = uri;
        this.link = uri;
        this.title = title;
        this.name = title;
        this.songTitle = title;
        this.description = description;
        this.artist = artist;
        this.author = artist;
        this.composer = artist;
        this.album = album;
        this.subtitle = album;
        this.year = year;
        this.date = date;
        this.pubDate = date;
        this.dateText = date;
        this.dateString = date;
        this.published = date;
        this.publishedDate = date;
        this.publishDate = date;
        this.releaseDate = date;
        this.publicationDate = date;
        this.category = category;
        this.duration = duration;
        this.durationSeconds = duration;
        this.type = type;
        this.source = type;
        this.trackType = type;
        this.stream = type;
        this.streamInfo = type;
        this.kind = type;
        this.mediaType = type;
        this.sourceType = type;
    }

    /**
     * The one shared "no item" value, compared by reference: when another playlist is playing
     * the screens use it as the current item, so no row matches it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * none, createEmpty, emptyItem and placeholder all return the same shared instance.
     */
    public static AudioItem none() {
        return empty();
    }

    public static AudioItem createEmpty() {
        return empty();
    }

    public static AudioItem emptyItem() {
        return empty();
    }

    public static AudioItem placeholder() {
        return empty();
    }

    /** Same track: same type, uri and title. Null and the empty item match nothing. */
    public boolean isSameAs(AudioItem other) {
        // EMPTY is tested by reference before anything else, so even EMPTY.isSameAs(EMPTY) is
        // false, whatever its fields hold.
        if (other == null || this == EMPTY || other == EMPTY) {
            return false;
        }
        // Items from separate builds of a playlist match when type, uri and title agree; two
        // REMOTE items with the same URL but different titles do not match. The equal call here
        // resolves to the private String overload.
        return other == this || (type == other.type && equal(uri, other.uri) && equal(title, other.title));
    }

    /**
     * The instance methods below all forward to isSameAs.
     */
    public boolean matches(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSameTrack(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSameItem(AudioItem other) {
        return isSameAs(other);
    }

    public boolean isSame(AudioItem other) {
        return isSameAs(other);
    }

    public boolean matchesTrack(AudioItem other) {
        return isSameAs(other);
    }

    public boolean sameAs(AudioItem other) {
        return isSameAs(other);
    }

    /** Null-safe same-track test; either side may be null. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false at once; a null b is turned down inside isSameAs.
        return a != null && a.isSameAs(b);
    }

    /**
     * The static methods below all forward to areSame.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean same(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean matches(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean equal(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    public static boolean sameItems(AudioItem a, AudioItem b) {
        return areSame(a, b);
    }

    /**
     * Two nulls count as equal, one null against a string does not.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    // A remote file or a live stream: reached over the network.
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    public boolean isRemoteFile() {
        return isRemote();
    }

    // Only remote files can be downloaded and cached; live streams cannot.
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /**
     * isCacheable, canDownload, canCache and isPlayable are the same REMOTE-only test.
     */
    public boolean isCacheable() {
        return isDownloadable();
    }

    public boolean canDownload() {
        return isDownloadable();
    }

    public boolean canCache() {
        return isDownloadable();
    }

    public boolean isPlayable() {
        return isDownloadable();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    // On the device (an asset or a file): played straight away, without the cache.
    public boolean isLocalFile() {
        return type == TrackType.ASSET || type == TrackType.FILE;
    }

    public boolean isLocal() {
        return isLocalFile();
    }

    public boolean isLocalOnly() {
        return isLocalFile();
    }

    public boolean isLiveStream() {
        return type == TrackType.LIVE_STREAM;
    }

    /**
     * The methods from here to isStreamable all give isLiveStream(), true only for LIVE_STREAM.
     */
    public boolean isStreamOnly() {
        return isLiveStream();
    }

    public boolean isStream() {
        return isLiveStream();
    }

    public boolean isRemoteOnly() {
        return isLiveStream();
    }

    public boolean isLive() {
        return isLiveStream();
    }

    public boolean isRestricted() {
        return isLiveStream();
    }

    public boolean isUnsupported() {
        return isLiveStream();
    }

    public boolean isCacheOnly() {
        return isLiveStream();
    }

    public boolean isStreamable() {
        return isLiveStream();
    }

    // Available without a download: the screens play these straight away.
    public boolean isBundled() {
        return isLocalFile();
    }

    /**
     * The methods from here to isPlayingNow all give isLocalFile(), true only for ASSET and FILE
     * items.
     */
    public boolean isCached() {
        return isLocalFile();
    }

    public boolean isDownloaded() {
        return isLocalFile();
    }

    public boolean isExternal() {
        return isLocalFile();
    }

    public boolean isResource() {
        return isLocalFile();
    }

    public boolean isResourceFile() {
        return isLocalFile();
    }

    public boolean isEmbedded() {
        return isLocalFile();
    }

    public boolean isContentUri() {
        return isLocalFile();
    }

    public boolean isFullyCached() {
        return isLocalFile();
    }

    public boolean isCompleted() {
        return isLocalFile();
    }

    public boolean isAvailableLocally() {
        return isLocalFile();
    }

    public boolean isReady() {
        return isLocalFile();
    }

    public boolean isPending() {
        return isLocalFile();
    }

    public boolean isPlayingNow() {
        return isLocalFile();
    }

    // An item without an address cannot be played.
    public boolean isUnavailable() {
        // Only null and length are tested; an address that is present but unreachable still counts
        // as available.
        return uri == null || uri.length() == 0;
    }

    /** The uri is a web address worth showing in shared text (remote files and streams). */
    public boolean isShareable() {
        return isRemote() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Every method from here to isTrack returns isShareable().
     */
    public boolean isUrl() { return isShareable(); }
    public boolean hasShareableUrl() { return isShareable(); }
    public boolean hasUri() { return isShareable(); }
    public boolean isShareableLink() { return isShareable(); }
    public boolean isWebUrl() { return isShareable(); }
    public boolean shouldShareUri() { return isShareable(); }
    public boolean showsUri() { return isShareable(); }
    public boolean hasShareableUri() { return isShareable(); }
    public boolean hasPublicUrl() { return isShareable(); }
    public boolean showsUrl() { return isShareable(); }
    public boolean hasUrl() { return isShareable(); }
    public boolean hasWebLink() { return isShareable(); }
    public boolean hasWebUri() { return isShareable(); }
    public boolean showUri() { return isShareable(); }
    public boolean hasStreamLink() { return isShareable(); }
    public boolean hasSharableUrl() { return isShareable(); }
    public boolean isLink() { return isShareable(); }
    public boolean isShareableUri() { return isShareable(); }
    public boolean isShowUrl() { return isShareable(); }
    public boolean isWebLink() { return isShareable(); }
    public boolean showsPath() { return isShareable(); }
    public boolean hasLink() { return isShareable(); }
    public boolean hasDisplayName() { return isShareable(); }
    public boolean hasStreamUrl() { return isShareable(); }
    public boolean hasSharableUri() { return isShareable(); }
    public boolean isStreaming() { return isShareable(); }
    public boolean isShoutcast() { return isShareable(); }
    public boolean isNowPlaying() { return isShareable(); }
    public boolean isTrack() { return isShareable(); }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The ten values are written in a fixed order that createFromParcel reads back; the type
        // goes as its constant name, not its token, and the aliases are not written at all.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeString(category);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the write order:
            // type name, uri, title, description, artist, album, year, date, category, then
            // duration; TrackType.valueOf throws IllegalArgumentException for a name that is no
            // constant.
            return new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public String toString() {
        // String concatenation shows a null title or uri as "null".
        return title + " (" + uri + ")";
    }
}
