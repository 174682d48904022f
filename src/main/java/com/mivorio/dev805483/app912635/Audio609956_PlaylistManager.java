/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so static helpers such as readStatus and
 * isLoading can query progress from any component without a service instance. A loaded or expanded
 * playlist is kept in a static field that the expand and save actions then work from, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the main
 * thread, which flags the running loader or builder instead of waiting in the queue behind it.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio609956_PlaylistManager extends IntentService {

    /**
     * Action strings share the prefix from getActionPrefix, which is a static method so these
     * static initializers can call it.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys carry their own fixed prefix rather than the one from getActionPrefix, so senders
     * and receivers must use these exact strings.
     */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * When true, an expand request saves the expanded playlist under EXTRA_FILENAME after
     * broadcasting it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Key under which writeStatusPref stores the status constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Carries the status constant name on not-loaded and error broadcasts so receivers can tell
     * why a request failed.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader mLoader = null;

    private volatile Playlist.PlaylistBuilder mExpander = null;

    /**
     * Set only by a cancel request; onHandleIntent checks it after a load and before an expand.
     */
    private volatile boolean mCancelled = false;

    /**
     * Shared by all instances; it is replaced before each loaded or expanded broadcast, so
     * receivers that call getCurrentPlaylist see the new playlist.
     */
    private static Playlist sCurrentPlaylist = null;

    /**
     * Assigned in onCreate; every broadcast helper uses it, so none may run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager = null;

    public Audio609956_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio609956_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, which makes loadPlaylist accept the file however old
     * it is; the one-day default in onHandleIntent applies only when the extra is missing.
     */
    static Intent getStartLoadIntent(Context packageContext, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, packageContext, Audio609956_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return result;
    }

    /**
     * Returns the playlist only when the loader finishes without cancellation or error and the
     * file is young enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left at the caller's LOADING when the loader was cancelled or reported an
     * error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long nowMilliseconds = System.currentTimeMillis();
                mLoader.load(this, filename);
                if (!mLoader.isCancelled() && !mLoader.hasError()) {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                    // now, the age exceeds the limit and the status becomes STALE; a negative age,
                    // from a timestamp after now, is also rejected.
                    long ageMilliseconds = nowMilliseconds - mLoader.timestamp;
                    if (maxAgeMillisecs <= 0
                            || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillisecs)) {
                        result = mLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so that a missing
                // file gets its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus from the same preferences file and returns UNKNOWN
     * if none has been written yet; valueOf requires the stored text to match a constant name
     * exactly.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.mivorio.dev805483.app912635.Audio609956.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(
                    sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio609956.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sCurrentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename. In those cases, and when saving throws
     * IOException, it sets ERROR_SAVING and broadcasts an error; otherwise it sets SAVED and sends
     * a saved broadcast. The loader wraps the given playlist and is kept in mLoader, which
     * onDestroy checks.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status that broadcasts include and persists it so that readStatus
     * returns the same value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;
        writeStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the value is stored before any
     * broadcast that follows.
     */
    private void writeStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev805483.app912635.Audio609956.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current mStatus, so callers must call setStatus first; filename and playlistId are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * isLoading counts expanding as loading, and isSavingOrExpanding counts it as saving, so
     * EXPANDING satisfies all three checks.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish; otherwise a pending or running loader is marked
        // cancelled by setting its state directly.
        if (mStatus != PlaylistStatus.SAVING) {
            if (mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
                mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (mExpander != null) {
            if (mExpander.isPending() || mExpander.isRunning()) {
                // The builder is cancelled whatever the status, as long as it is still pending or
                // running.
                mExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over the load outcome: the cancel flag or a
                    // cancelled loader or builder yields CANCELLED_LOADING even if a playlist was
                    // read.
                    if (mCancelled || (mLoader != null && mLoader.isCancelled())
                            || (mExpander != null && mExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The not-loaded broadcast carries the status that loadPlaylist left, for
                        // example STALE or NOT_FOUND.
                        if (playlist == null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            resultIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            mLocalBroadcastManager.sendBroadcast(resultIntent);
                        } else {
                            if (playlist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sCurrentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_FILENAME, filename);
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mLocalBroadcastManager.sendBroadcast(resultIntent);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist last loaded, expanded or set; without one it
                // fails with ERROR_EXPANDING and an error broadcast that carries no id.
                Playlist originalPlaylist = sCurrentPlaylist;
                if (originalPlaylist != null) {
                    String parentPlaylistId = originalPlaylist.id;
                    Playlist resultPlaylist = null;
                    // Each resource id defaults to 0 when its extra is absent, and the four arrays
                    // go to addTracks together.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string; a
                    // null filename passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the original id and name, and the original's
                            // attributes, options, metadata and extras are assigned to it before
                            // the tracks are added.
                            mExpander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
                            if (mExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descrs = resources.getStringArray(descrsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                mExpander.attributes = originalPlaylist.attributes;
                                mExpander.options = originalPlaylist.options;
                                mExpander.metadata = originalPlaylist.metadata;
                                mExpander.extras = originalPlaylist.extras;
                                resultPlaylist = mExpander.addTracks(files, titles, descrs, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled from onStartCommand during addTracks or build is
                    // reported as CANCELLED_EXPANDING even if a playlist was returned.
                    if ((mExpander != null) && mExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylistId);
                    } else {
                        if (resultPlaylist != null) {
                            // Status, AudioService and receivers are told in that order, and the
                            // optional save runs only after the expanded broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(resultPlaylist);
                            if (resultPlaylist != null) {
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                sCurrentPlaylist = resultPlaylist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
                                mLocalBroadcastManager.sendBroadcast(resultIntent);
                            }
                            if (saveAfterExpanding) {
                                savePlaylist(resultPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, parentPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and applies its null and empty checks to the
                // current playlist and the filename.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sCurrentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No Action Required
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
