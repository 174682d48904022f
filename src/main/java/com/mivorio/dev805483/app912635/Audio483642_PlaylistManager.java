/*
 * Runs playlist jobs one at a time on a background worker thread: LOAD reads a playlist file,
 * EXPAND rebuilds the current playlist with tracks taken from string-array resources, and SAVE
 * writes the current playlist to a file. Each job moves a status from LOADING, EXPANDING or SAVING
 * to a result. That status is kept both in a field and in private shared preferences, so static
 * helpers can read it from any ContextWrapper. Results go out as local broadcasts whose actions
 * share one prefix. A static current playlist links the jobs: LOAD and EXPAND replace it, while
 * EXPAND and SAVE read it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio483642_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist; it stays null until a load or expand succeeds or
     * a caller sets it.
     */
    private static Playlist currentPlaylist;
    /**
     * Builder of the running EXPAND job; volatile because onStartCommand and onDestroy read it on
     * the main thread to cancel it while the worker thread builds.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Last status passed to setStatus; its name is sent in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true by a CANCEL intent on the main thread and read by the LOAD and EXPAND jobs on
     * the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the current LOAD or SAVE job; both jobs reuse this field, which is why onDestroy
     * checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set in onCreate; every broadcast method uses it, so none of them may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio483642_PlaylistManager() {
        super("Audio483642_PlaylistManager");
    }

    /**
     * Shared prefix for action strings; readStatus and putStatus drop its trailing dot to name the
     * preferences file.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio483642.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist reads as no staleness
     * check, so a file of any age is accepted.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audio483642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /* Status is set to LOADING by the caller; afterwards it is STALE, FRESH, NOT_FOUND or ERROR_LOADING, or left as is */
    private Playlist loadPlaylist(String filename, long maxExpiryMillisecs) {
        // Returns null for a cancelled or failed read, a stale file or an I/O error; only a FRESH
        // result returns a playlist, and it is passed to AudioService before returning.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null == loader) return playlist;

        try {
            // The time is taken before reading, so a slow read does not add to the measured age.
            long now = System.currentTimeMillis();
            loader.loadFile(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;   // Returns null & leaves status as is
            // Check if the file is fresh or stale
            long ageMillisecs = now - loader.savedTimeMillis;
            if (maxExpiryMillisecs > 0L && (ageMillisecs < 0 || ageMillisecs > maxExpiryMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file that putStatus writes; valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio483642_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);   // persisted so the status can be read while the service isn't running
    }

    private void putStatus(String key, PlaylistStatus status) {
        // commit writes synchronously on the worker thread, so the new status is stored before any
        // broadcast that follows it is sent.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name with whichever of filename and playlist id are non-null;
     * receivers tell failure kinds apart by the status, because the action is always
     * broadcast.ERROR.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        if (null != playlist_id) localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
        broadcastManager.sendBroadcast(localIntent);
    }

    /* Saves playlist to filename */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so a CANCEL or onDestroy during the save reaches this loader.
        loader = new Playlist.PlaylistLoader(playlist);

        if (null == loader) return;

        try {
            loader.saveFile(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING, so the loader held for a save is not marked cancelled mid-write;
        // only a pending or running loader or builder is stopped.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
            // The default of 86400000 ms, 24 hours, applies only when the extra is absent;
            // buildLoadIntent always sets it to 0.
            long maxStalenessMs = intent.getLongExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxStalenessMs);   // playlist will be null if an error occurs OR the playlist is stale OR it was cancelled
            // Checked after loading because a CANCEL can arrive on the main thread at any point
            // during the read; cancellation wins over any result, so even a loaded playlist is
            // then neither broadcast nor made current.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            Intent localIntent;
            // The not-loaded broadcast carries the status, so receivers can tell STALE, NOT_FOUND
            // and ERROR_LOADING apart; a read that failed without an exception leaves it LOADING.
            if (playlist == null) {
                localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(localIntent);
            } else if (playlist != null) {
                localIntent = new Intent();
                localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is made current only on success, so a failed load leaves the
                // previous playlist in place for EXPAND and SAVE.
                currentPlaylist = playlist;
                localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The base is copied to a local, so the whole expand works on one playlist even if
            // setCurrentPlaylist changes the static field meanwhile.
            Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Get playlist id associated with current playlist before it's overwritten
            String basePlaylistId = basePlaylist.playlistId;

            Playlist playlist = null;
            // Each resource id defaults to 0 when its extra is absent; the four arrays read from
            // them are passed together to addTracks.
            final int playlistFilesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0);
            final int playlistTitlesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int playlistDescriptionsResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int playlistTrackTypesResId = intent.getIntExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String savedFilename = intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME");
            // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not empty;
            // a null filename passes this test, and savePlaylist then ends with ERROR_SAVING and
            // an error broadcast.
            final boolean savePlaylist = (!"".equals(savedFilename) && intent.getBooleanExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

            if (cancelled) {  // set by onStartCommand on the CANCEL action
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.playlistId);
                return;
            } else if (basePlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Expand list
                    expander = new Playlist.PlaylistBuilder(basePlaylist.playlistId, basePlaylist.title);
                    if (expander != null) {
                        final String[] playlistFiles = res.getStringArray(playlistFilesResId);
                        final String[] playlistTitles = res.getStringArray(playlistTitlesResId);
                        final String[] playlistDescriptions = res.getStringArray(playlistDescriptionsResId);
                        final String[] playlistTrackTypes = res.getStringArray(playlistTrackTypesResId);
                        expander.format = basePlaylist.format;
                        expander.trackUrlPrefix = basePlaylist.trackUrlPrefix;
                        expander.albumImageUrl = basePlaylist.albumImageUrl;
                        expander.trackUrlSuffix = basePlaylist.trackUrlSuffix;
                        playlist = expander.addTracks(
                                playlistFiles,
                                playlistTitles,
                                playlistDescriptions,
                                playlistTrackTypes
                        ).build();    // build playlist

                    }
                }
            }
            // A CANCEL during addTracks or build marks the builder cancelled; the result is then
            // dropped and the current playlist kept.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist, before currentPlaylist is replaced by
                // it.
                AudioService.onPlaylistExpanded(playlist);

                Intent localIntent = new Intent();
                if (playlist != null) {
                    localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                    broadcastManager.sendBroadcast(localIntent);
                }

                // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
                // then to SAVED or ERROR_SAVING.
                if (savePlaylist) {
                    savePlaylist(playlist, savedFilename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, basePlaylistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            // Saves whatever playlist is current; if it is null, savePlaylist's checks give
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while the
        // worker is busy with an earlier job; the CANCEL intent itself still reaches
        // onHandleIntent, where no branch matches it.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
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

    // The names Audio483642 uses for the methods above.
    static PlaylistStatus getStatus(ContextWrapper context) { return readStatus(context); }
}
