/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, records each
 * step's status in private SharedPreferences, and reports each result through
 * LocalBroadcastManager. onHandleIntent dispatches LOAD, EXPAND and SAVE intents: loading and
 * saving go through Playlist.PlaylistLoader, and expansion builds a new Playlist from four
 * string-array resources with Playlist.PlaylistBuilder. The loaded or expanded playlist is held in
 * a static field, which later EXPAND and SAVE intents and the static getters read. ACTION_CANCEL
 * is handled in onStartCommand on the main thread, which sets volatile flags and cancels the
 * current loader or builder; the worker checks these between steps.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio483603_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483603." +
            "PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483603." +
            "PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483603." +
            "PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483603." +
            "PlaylistManager.action.SAVE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483." +
            "app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635." +
            "PlaylistManager.extra.STATUS";
    /**
     * Broadcast actions sent only through LocalBroadcastManager, so only receivers registered
     * inside this app see them.
     */
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483." +
            "app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483." +
            "app912635.Audio483603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635." +
            "Audio483603.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635." +
            "Audio483603.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.mivorio.dev805483.app912635." +
            "Audio483603.PlaylistManager.broadcast.ERROR";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age used when a LOAD intent has no
     * EXTRA_MAX_AGE_MILLISECS extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    private static final String PREFS = "com.mivorio.dev805483.app912635.Audio483603." +
            "PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives this service instance between intents and is shared with the static
     * getPlaylist and setPlaylist. It is replaced only by setPlaylist, a successful load, or a
     * successful expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy runs on the
     * main thread; it also supplies EXTRA_STATUS in error broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL in onStartCommand; the LOAD and EXPAND branches read it.
     */
    private volatile boolean cancelled;
    /**
     * The current loader and builder are kept in fields so onStartCommand and onDestroy can cancel
     * work that is running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public Audio483603_PlaylistManager() {
        super("Audio483603_PlaylistManager");
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, so a load started
     * from this intent never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio483603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the last committed status, so any component can poll it without binding to the
     * service. It returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String status = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    /**
     * Matches the start of the action and broadcast strings above, but not the extra keys, which
     * lack the Audio483603 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483603.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that a later SAVE or EXPAND intent will read.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast. An IOException from the write ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        final boolean ok = playlist != null && filename != null
                && !"".equals(filename);
        if (ok) {
            // SAVING is set before the write so that isSavingOrExpanding reports it and onDestroy
            // leaves this loader running.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory copy, used in broadcasts, and the persisted copy, used by readStatus,
     * together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so the new status is on disk before the caller goes on to
     * broadcast or to the next step.
     */
    private void writeStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(name, status.name());
                e.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the current status, so callers must call setStatus before this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on cancel, loader failure, STALE, NOT_FOUND or ERROR_LOADING. On cancel the
     * status is left as the caller set it; a loader failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the time spent reading the file does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed loader yields no playlist. In the cancelled case no status
                // is set here, so the LOAD branch can record CANCELLED_LOADING.
                final boolean isEmpty = playlistFile.isCancelled() || playlistFile.isFailed();
                if (!isEmpty) {
                    // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives
                    // age 90,000,000, which is over the limit, so the result is STALE. A timestamp
                    // in the future gives a negative age, which is also STALE whenever maxAge is
                    // positive.
                    final long age = now - playlistFile.timestamp;
                    // A non-positive maximum age accepts any stored playlist
                    final boolean isOld = maxAge > 0L && (age < 0L || age > maxAge);
                    if (isOld) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the LOADED broadcast goes
                        // out in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they report the last value written even after
     * this service instance has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because IntentService calls onCreate before any onHandleIntent, and every
        // broadcast helper uses this field.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is doing the write, so it is not marked cancelled and the file
        // write can finish. In every other status, a running or pending loader is cancelled; the
        // builder is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isRunning() ||
                    playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() ||
                playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = DEFAULT_MAX_AGE_MILLISECS;
                // A missing extra falls back to the 24-hour default; createLoadIntent always
                // supplies 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation outranks the load result: even a playlist that loaded is dropped. A
                // cancelled builder left over from an earlier EXPAND in this same service instance
                // also counts here.
                if (cancelled || (playlistFile != null &&
                        playlistFile.isCancelled()) || (playlistBuilder != null &&
                        playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // EXTRA_STATUS tells receivers whether the load failed as STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    if (playlist == null) {
                        final Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only here, on a successful load,
                            // just before the LOADED broadcast.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a playlist already set by a load or by setPlaylist; without one,
                // it reports ERROR_EXPANDING with no filename or id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String oldId = source.id;
                    // Each extra must name a string-array resource; the four arrays become the
                    // URLs, titles, descriptions and track types of the new tracks.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the follow-up save. A null filename passes this
                    // check, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                        return;
                    } else if (source != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The new playlist keeps the source's id and name. The lines below
                            // also copy the source's title index, title prefix, URL index and last
                            // update into it.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    source.id,
                                    source.name
                            );
                            if (playlistBuilder != null) {
                                final String[] urls = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descriptionsId);
                                final String[] trackTypes = res.getStringArray(trackTypesId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                builder.titleIndex = source.titleIndex;
                                builder.titlePrefix = source.titlePrefix;
                                builder.urlIndex = source.urlIndex;
                                builder.lastUpdate = source.lastUpdate;
                                playlist = builder.addTracks(urls, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // A cancel that arrives while the tracks are being built discards the result
                    // and leaves currentPlaylist as it was. The error carries the source id.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                        return;
                    }
                    if (playlist != null) {
                        // Order of steps: EXPANDED status, then AudioService, then the broadcast,
                        // then an optional save. The save changes the status to SAVING and then to
                        // SAVED or ERROR_SAVING, so EXPANDED is not the final status in that case.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is currently shared; if there is none, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still being handled. The cancel intent is still passed
        // to super and is later dequeued by the empty CANCEL branch. stopSelf then leads to
        // onDestroy, which repeats the cancellation checks.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // The names Audio483603 uses for the methods above.
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
