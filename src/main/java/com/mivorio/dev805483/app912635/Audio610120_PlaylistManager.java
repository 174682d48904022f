/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current playlist lives in a static field that
 * every instance and static accessor share. Each status change is also written to private
 * SharedPreferences, so other components can query progress through the static readers without
 * binding to the service. A CANCEL intent is handled in onStartCommand on the main thread: it
 * flags the in-flight loader or builder, which the worker checks after the operation returns.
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

public class Audio610120_PlaylistManager extends IntentService {
    /**
     * Shared by every action and broadcast name below. The extra keys use a separate prefix, so
     * receivers must match each string exactly.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio610120.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PREFS = "com.mivorio.dev805483.app912635.Audio610120.PlaylistManager";
    private static final String PREFKEY_STATUS = "STATUS";
    /**
     * Default freshness window when a load intent carries no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms.
     */
    private static final long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
    /**
     * Static, so a playlist loaded or expanded by one service instance stays visible after that
     * instance is destroyed.
     */
    private static Playlist loadedPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so volatile
     * keeps the flag visible across threads; the same applies to status, storage and expander.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the loader for both loads and saves, so cancel paths check status first to avoid
     * cancelling a save.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * EXPANDING also counts as saving because an expand request may end with a save.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted value rather than the instance field, so it works from any context, even
     * when no service instance exists. Without a stored key the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(PREFKEY_STATUS)) {
                result = PlaylistStatus.valueOf(pref.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    /**
     * EXPANDING also counts as loading because expansion replaces the loaded playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously before returning, which is acceptable here because callers run
     * on the worker thread.
     */
    private void saveStatus(String prefKey, PlaylistStatus prefValue) {
        SharedPreferences pref = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {editor.putString(prefKey, prefValue.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name goes into the broadcast so one ERROR action can carry several
     * failure kinds, such as ERROR_LOADING or CANCELLED_EXPANDING. Filename and playlist id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; every status change in this class
     * goes through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFKEY_STATUS, status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * The name passed to super names the IntentService worker thread. Setting UNKNOWN here touches
     * only the field, not the stored preference.
     */
    public Audio610120_PlaylistManager() {
        super("Audio610120_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a saved
     * playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio610120_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast in onHandleIntent depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel a pending or running load unless a save is in progress
        if ((status != PlaylistStatus.SAVING) && (storage != null)) {
            if (storage.isPending() || storage.isRunning()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // An expansion is cancelled whenever it is pending or running, whatever the status.
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: an empty or null filename fails at once. Otherwise the outcome is one of
            // cancelled, loaded or not loaded, and the not-loaded broadcast carries the status
            // that loadPlaylist left behind.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_AGE_MILLISECS);
                Playlist newPlaylist = null;
                if ((filename != null) && (!"".equals(filename))) {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // All three sources are checked because a cancel may have reached the flag,
                    // the loader or the builder while the load was running.
                    if (cancelled
                            || (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist != null) {
                        // playlist was successfully loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, so failed or cancelled
                        // loads leave the previous one in place.
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // playlist load failed
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader reported an error or a cancel without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the rest of this branch works on one object
                // even if another caller replaces the static field.
                Playlist originalPlaylist = loadedPlaylist;
                String originalPlaylistId = null;
                if (originalPlaylist != null) {
                    Playlist newPlaylist = null;
                    originalPlaylistId = originalPlaylist.id;
                    // A missing resource id defaults to 0, which is then passed unchecked to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename gives false whatever the extra says. A null
                    // filename still reads the extra, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false
                            : intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Only this early check returns before building; a cancel that arrives during
                    // the build is caught after it through expander.isCancelled().
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descrResId);
                                String[] trackTypes = res
                                        .getStringArray(typeResId);
                                Playlist.PlaylistBuilder builder = expander;
                                // The expanded playlist keeps the original's filter, root URL,
                                // root directory and stream URL length; only the tracks come from
                                // the four resource arrays.
                                builder.filter = originalPlaylist.filter;
                                builder.rootUrl = originalPlaylist.rootUrl;
                                builder.rootDir = originalPlaylist.rootDir;
                                builder.streamUrlLen = originalPlaylist.streamUrlLen;
                                newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Receives the expanded playlist.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                // playlist was successfully expanded
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = newPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // Moves status on from EXPANDED to SAVING, then SAVED or
                                // ERROR_SAVING, and sends a separate saved or error broadcast.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is shared at this moment; a null playlist or missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects the request before touching storage, so a failed check leaves the previous
        // loader in the field.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to the shared field while status is SAVING, which is what keeps onDestroy from
        // cancelling this save.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage != null) {
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null unless the load finished without a cancel or error and passed the age check. It
     * sets the status that the caller's not-loaded broadcast reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.storage = new Playlist.PlaylistLoader();
        Playlist newPlaylist = null;
        if (this.storage != null) {
            try {
                // Taken before the load, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                this.storage.load(this, filename);
                if (!this.storage.isCancelled()) {
                    if(!this.storage.hasError()){
                        long age = now - storage.timestamp;
                        // Example: maxAgeMillis 86,400,000, stored timestamp 1,000 and now
                        // 90,000,000 give an age of 89,999,000, so the result is STALE and null. A
                        // timestamp in the future gives a negative age and is also STALE, and
                        // maxAgeMillis 0 skips the check.
                        if (maxAgeMillis > 0 && (age < 0L || age > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            newPlaylist = this.storage.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(newPlaylist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers can tell it apart from a read
                // failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }
        }
        return newPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (storage != null) {
                    // The loader is marked cancelled even during a save; this path does not check
                    // status the way onDestroy does.
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued through super, and onHandleIntent ignores it when its
        // turn comes.
        return super.onStartCommand(intent, flags, startId);
    }
}
