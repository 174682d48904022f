/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers build intents (createLoadIntent for loads) and start the
 * service. onHandleIntent then dispatches on the action, drives a Playlist.PlaylistLoader or
 * Playlist.PlaylistBuilder, and on success replaces the static currentPlaylist. Every status
 * change is written to private SharedPreferences, so static helpers such as getStatus and
 * isLoading can read progress from any context. A cancel intent is caught in onStartCommand, which
 * flags the running loader and builder on the main thread while the worker thread is still busy.
 */
package com.mivorio.dev805483.app912635;

import static com.mivorio.dev805483.app912635.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio609964_PlaylistManager extends IntentService {
    /**
     * Same text that begins each action and broadcast name below; callers read it through
     * getPackagePrefix.
     */
    private static final String PACKAGE_PREFIX = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.";
    /**
     * Preference file holding the last status under the key STATUS, written by putStatus and read
     * by getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.action.CANCEL";

    /**
     * Actions of the local broadcasts this service sends; each carries the DEFAULT category and,
     * where known, the filename and playlist id extras.
     */
    private static final String PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = "com.mivorio.dev805483.app912635.Audio609964.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name as a string.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so the last loaded or expanded playlist outlives each service instance and is shared
     * with callers through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; checked after a load and before an expand
     * starts.
     */
    private volatile boolean cancelled;

    public Audio609964_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio609964_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is never reported STALE; an intent without the extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609964_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, or the loader reports itself
     * cancelled or finished; it sets a status in the first three cases. A built playlist is marked
     * FRESH and handed to AudioService before it is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus rlt;
            try {
                // The time is taken before loading, so the age is measured from when this request
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.isFinished()) {
                        final long age;
                        // a max age of zero or less disables the staleness check
                        if (maxAgeMillis > 0L) {
                            age = now - loader.lastModified;
                            // Example: with a max age of 86400000 and lastModified 90000000 ms
                            // before now, age is 90000000, which exceeds it, so the result is
                            // STALE. A negative age, from a modification time ahead of the clock,
                            // is also STALE.
                            if (age < 0L || age > maxAgeMillis) {
                                setStatus(STALE);
                                return playlist;
                            }
                        }
                        playlist = loader.build(this);
                        setStatus(FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so a
                // missing file gets NOT_FOUND rather than ERROR_LOADING.
                rlt = NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                rlt = ERROR_LOADING;
            }
            setStatus(rlt);
        }
        return playlist;
    }

    /**
     * Reads the persisted status so any context can check progress without a service instance; it
     * returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text names no PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
        return status;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio609964_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an error broadcast when the playlist is null, the filename is
     * null or empty, or the save throws IOException; on success it records SAVED and broadcasts
     * PLAYLIST_SAVED. The loader field is replaced, so a later cancel or onDestroy acts on the
     * saving loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    this.setStatus(SAVED);
                    this.broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else return;
        }
        this.setStatus(ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory status used by broadcasts and persists it for getStatus; routing every
     * change through here keeps the two in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes before returning, so the new status is already stored when
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        // The status names the failure, for example NOT_FOUND or ERROR_SAVING, so callers set it
        // before calling this.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading, so this is true during both operations.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still loading or saving is marked cancelled unless the recorded status is
        // SAVING, in which case its state is left unchanged.
        if (this.status != SAVING && this.loader != null && (loader.isSaving() || loader.isLoading())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null) {
            // Only a builder that is still loading or expanding is cancelled.
            if (this.expander.isLoading() || this.expander.isExpanding()) {
                this.expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null && (action = intent.getAction()) != null) {
            // Load: a null or empty filename fails at once with ERROR_LOADING; otherwise the
            // extra's max age is used, defaulting to 86400000 ms (24 hours).
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and takes priority, so even a built
                // playlist is dropped and reported as CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    this.setStatus(CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist becomes current before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see it.
                        Audio609964_PlaylistManager.currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                    return;
                }
                // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, or still LOADING when the loader reported itself finished.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            // Expand: rebuilds the current playlist from four string-array resources named by the
            // extras. It keeps the id, folder, title, url, author and source url. With no current
            // playlist it fails with ERROR_EXPANDING and no id.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(EXPANDING);
                Playlist current = Audio609964_PlaylistManager.currentPlaylist;
                if (current != null) {
                    final String playlistId = current.playlistId;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. With a null filename
                    // and the flag set, doSave is true and savePlaylist records ERROR_SAVING.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // A cancel that arrived before building started stops here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, current.playlistId);
                        playlist = null;
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(current.playlistId, current.folder);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = current.title;
                                builder.url = current.url;
                                builder.author = current.author;
                                builder.sourceUrl = current.sourceUrl;
                                playlist = builder.withEntries(files, titles, descriptions, trackTypes).build();
                            } else playlist = null;
                        } else playlist = null;
                    } else playlist = null;
                    // The builder can be cancelled from onStartCommand while it builds, and that
                    // outcome overrides a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(EXPANDED);
                        // Receives the expanded playlist; currentPlaylist is replaced only below.
                        AudioService.notifyExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            Audio609964_PlaylistManager.currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs after the expanded playlist is current and broadcast, so
                        // PLAYLIST_EXPANDED is sent before any save broadcast.
                        if (doSave)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this point, as set by an earlier load or
                // expand or by setCurrentPlaylist.
                this.setStatus(SAVING);
                this.savePlaylist(Audio609964_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, which takes
        // queued intents one at a time. Catching cancel here lets it reach a load or expand that
        // is already running. The intent still goes to super and is queued, and onHandleIntent
        // does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
