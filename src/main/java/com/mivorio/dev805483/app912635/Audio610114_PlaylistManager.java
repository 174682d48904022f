/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * picked by the intent action, and reports each outcome as a broadcast through
 * LocalBroadcastManager, which stays inside the app's process. Every step goes through setStatus,
 * which keeps the status in a field and commits it to private SharedPreferences, so other
 * components can check progress through readStatus and the is-helpers without binding to the
 * service. A loaded or expanded playlist is kept in a static field, so expand and save requests
 * work on whatever the last successful load or expand left there. Cancel requests are caught in
 * onStartCommand on the main thread, where they set a volatile flag and cancel the current loader
 * or builder while the worker thread is still busy.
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

public class Audio610114_PlaylistManager extends IntentService {
    private static final String PREF_NAME = "com.mivorio.dev805483.app912635.Audio610114.PlaylistManager";
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio610114.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev805483.app912635.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev805483.app912635.Audio610114.PlaylistManager.broadcast.";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String PLAYLIST_STATUS = "STATUS";
    /**
     * Static, so all instances in the process share it and it outlives the service; expand and
     * save read it, and it changes only on a successful load, a successful expand or a call to
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by the
     * same instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    public Audio610114_PlaylistManager() {
        super("Audio610114_PlaylistManager");
        // Starts as UNKNOWN only in memory; the stored status stays as it is until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
     * that applies when the extra is missing.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio610114_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; for a stale file, a missing file, an I/O error,
     * or when the loader reports done or failed, it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before load, so the file's age is measured from when the
                // request started.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isDone() || loader.hasFailed())) {
                    long ageDiff = currentTime - loader.timestamp;
                    // Example: maxAgeMillis 60000 with a timestamp 90000 ms old gives ageDiff
                    // 90000 > 60000, so STALE. A timestamp in the future gives a negative ageDiff
                    // and is also stale. A max age of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (ageDiff < 0 || ageDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the new playlist before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored string does not match a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences == null || !preferences.contains(PLAYLIST_STATUS)) {
            return status;
        }
        return PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    public static String getExtraPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes SAVING, then SAVED or ERROR_SAVING, and a broadcast carrying the filename
     * follows either way.
     */
    private void savePlaylist(Playlist loadedPlaylist, String intentFilename) {
        if (loadedPlaylist == null || intentFilename == null || "".equals(intentFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(intentFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the shared loader field, so a cancel request or onDestroy acts on this save's
        // loader; onDestroy skips it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(loadedPlaylist);
        if (loader != null) {
            try {
                loader.save(this, intentFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(intentFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(intentFilename, null);
            }
        }
    }

    /**
     * broadcastError reads the status field, so callers set the status before broadcasting an
     * error. commit writes synchronously, so readStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(PLAYLIST_STATUS, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent(PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit blocks until the write finishes, which is acceptable here because callers run on the
     * worker thread.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS tells receivers which failure happened. A null filename or playlistId is left
     * out of the intent rather than sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent(ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the stored status, so they show the last value any instance wrote, even
     * after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; IntentService calls onCreate before it delivers intents
        // to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only when no save is in progress, a loader exists, and it is
        // running or pending.
        if (!(status == PlaylistStatus.SAVING || loader == null || !(loader.isRunning() || loader.isPending()))) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancels the builder only if one exists and it is running or pending.
        if (!(expander == null || (!expander.isRunning() && !expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources resources;
            Playlist playlist;
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so the is-helpers report it
                // right away.
                setStatus(PlaylistStatus.LOADING);
                String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the default of 86400000 ms (24 hours) applies.
                long intentMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (intentFilename == null || "".equals(intentFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(intentFilename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(intentFilename, intentMaxAgeMillis);
                // Cancellation is checked after loadPlaylist returns, so a cancel that arrives
                // during the load throws away even a playlist that was read, and the static
                // playlist stays unchanged.
                if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(intentFilename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent(PLAYLIST_LOADED);
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is replaced only when a playlist was actually
                        // loaded.
                        setLoadedPlaylist(loadedPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, intentFilename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Covers the stale, not-found, error and done-or-failed cases; the status
                    // extra tells them apart.
                    Intent notLoadedIntent = new Intent(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, intentFilename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a playlist left by an earlier load or expand in this process.
                Playlist basePlaylist = getLoadedPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String loadedPlaylistId = basePlaylist.id;
                // A missing resource ID extra becomes 0.
                int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String intentFilename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, so a save can be requested with null, and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(intentFilename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    playlist = null;
                    return;
                } else if (basePlaylist == null || (resources = getResources()) == null) {
                    playlist = null;
                } else {
                    this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                    if (this.expander != null) {
                        String[] files = resources.getStringArray(resIdFiles);
                        String[] titles = resources.getStringArray(resIdTitles);
                        String[] description = resources.getStringArray(resIdDescriptions);
                        String[] trackTypes = resources.getStringArray(resIdTrackTypes);
                        // The builder is seeded with the base playlist's arrays before the
                        // resource arrays are passed to withTracks.
                        this.expander.files = basePlaylist.files;
                        this.expander.descriptions = basePlaylist.descriptions;
                        this.expander.titles = basePlaylist.titles;
                        this.expander.trackTypes = basePlaylist.trackTypes;
                        playlist = this.expander.withTracks(files, titles, description, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }
                // If the builder was cancelled during the build, the result is thrown away as
                // CANCELLED_EXPANDING; otherwise a null playlist counts as ERROR_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent(PLAYLIST_EXPANDED);
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist replaces the static one, so a later save
                            // request writes the expanded version.
                            setLoadedPlaylist(playlist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save reuses the filename from the expand intent.
                            savePlaylist(playlist, intentFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadedPlaylistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static field holds; savePlaylist turns a null playlist into
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect while the worker is
        // still busy. super then queues the cancel intent, and onHandleIntent ignores it. stopSelf
        // without a start ID stops the service even if other intents are still queued.
        if (!(intent == null || !ACTION_CANCEL.equals(intent.getAction()))) {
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
