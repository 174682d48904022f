/*
 * Holds one cached URL's file name, state and retained flag, each copied into several fields that
 * always hold the same value. CacheState pairs every state with a string resource for its label.
 * Status and State re-expose CacheState's constants under other type names. One shared EMPTY item
 * answers for URLs the cache does not know.
 */
package com.mivorio.dev805483.app912635;

import android.content.Context;

/**
 * What the download cache knows about one URL: the name of its kept file, its cache state and
 * whether the file is retained. AudioCacheMap makes one from its record; the screens only read
 * it. Every field name of one role holds the same value (the screens use different names).
 */
public class CacheItem {

    /**
     * The state of a cached URL. AudioCacheService sends name() in the STATUS extra of its
     * STATUS_CHANGE broadcast, and the screens parse it back with valueOf.
     */
    public enum CacheState implements Status, State {
        /**
         * name() travels in the broadcast and valueOf parses it back, so renaming a constant
         * breaks that round trip for any receiver still using the old name.
         */
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        ERROR(R.string.status_error),
        CANCELLED(R.string.status_cancelled);

        /**
         * The string resource id is resolved only when a Context is given, so the text follows
         * that Context's current locale.
         */
        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this state in a status line.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }

        /**
         * getText, getDisplayText and getStatusText all return getLabel, so a change to getLabel
         * changes all four.
         */
        public String getText(Context context) {
            return getLabel(context);
        }

        /**
         * This implements the only abstract method Status declares besides name(), which the enum
         * already provides.
         */
        @Override
        public String getDisplayText(Context context) {
            return getLabel(context);
        }

        public String getStatusText(Context context) {
            return getLabel(context);
        }
    }

    /**
     * Another name of CacheState used by some screens.
     */
    public interface Status {
        CacheState NONE = CacheState.NONE;
        CacheState READY = CacheState.READY;
        CacheState QUEUED = CacheState.QUEUED;
        CacheState DOWNLOADING = CacheState.DOWNLOADING;
        CacheState DOWNLOADED = CacheState.DOWNLOADED;
        CacheState STREAMING = CacheState.STREAMING;
        CacheState PLAYING = CacheState.PLAYING;
        CacheState PAUSED = CacheState.PAUSED;
        CacheState STOPPED = CacheState.STOPPED;
        CacheState ERROR = CacheState.ERROR;
        CacheState CANCELLED = CacheState.CANCELLED;

        /**
         * Enum.valueOf throws IllegalArgumentException for a name with no constant and
         * NullPointerException for null.
         */
        static CacheState valueOf(String name) {
            return CacheState.valueOf(name);
        }

        String name();

        String getDisplayText(Context context);
    }

    /**
     * Another name of CacheState used by some screens.
     */
    public interface State {
        /**
         * State lacks READY, DOWNLOADING, ERROR and CANCELLED, so code using it cannot name those
         * states.
         */
        CacheState NONE = CacheState.NONE;
        CacheState QUEUED = CacheState.QUEUED;
        CacheState DOWNLOADED = CacheState.DOWNLOADED;
        CacheState STREAMING = CacheState.STREAMING;
        CacheState PLAYING = CacheState.PLAYING;
        CacheState PAUSED = CacheState.PAUSED;
        CacheState STOPPED = CacheState.STOPPED;
    }

    /**
     * All fields are final, so one instance can be shared by every caller without any caller
     * changing it.
     */
    private static final CacheItem EMPTY = new CacheItem("", CacheState.NONE, false);

    /**
     * The name of the kept file in the cache directory ("" if none); AudioCacheService.getFilePath
     * turns it into the full path.
     */
    public final String fileName;
    /**
     * These eight fields are set from the same fileName argument as fileName, so they never differ
     * from it.
     */
    public final String fileKey;
    public final String filePath;
    public final String path;
    public final String filename;
    public final String localPath;
    public final String localFileName;
    public final String localFile;
    public final String file;

    /**
     * The cache state.
     */
    public final CacheState state;
    /**
     * Always the same constant as state.
     */
    public final CacheState status;

    /**
     * True while the downloaded file is kept.
     */
    public final boolean retained;
    /**
     * Every boolean from here down copies retained. For example, new CacheItem("a.mp3",
     * CacheState.DOWNLOADING, false) has downloading, partial and deleting all false, whatever the
     * state.
     */
    public final boolean downloaded;
    public final boolean cached;
    public final boolean saved;
    public final boolean fileAvailable;
    public final boolean available;
    public final boolean downloading;
    public final boolean isCached;
    public final boolean fileReady;
    public final boolean buffered;
    public final boolean onDisk;
    public final boolean pinned;
    public final boolean partial;
    public final boolean deleting;
    public final boolean isMetered;

    /**
     * No argument is checked, so a null fileName or state is stored in every field of its role.
     */
    public CacheItem(String fileName, CacheState state, boolean retained) {
        this.fileName = fileName;
        this.fileKey = fileName;
        this.filePath = fileName;
        this.path = fileName;
        this.filename = fileName;
        this.localPath = fileName;
        this.localFileName = fileName;
        this.localFile = fileName;
        this.file = fileName;
        this.state = state;
        this.status = state;
        this.retained = retained;
        this.downloaded = retained;
        this.cached = retained;
        this.saved = retained;
        this.fileAvailable = retained;
        this.available = retained;
        this.downloading = retained;
        this.isCached = retained;
        this.fileReady = retained;
        this.buffered = retained;
        this.onDisk = retained;
        this.pinned = retained;
        this.partial = retained;
        this.deleting = retained;
        this.isMetered = retained;
    }

    /**
     * The item for a URL the cache does not know; always the same instance.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
