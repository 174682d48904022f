/*
 * Runs playlist jobs in the background: LOAD reads a stored playlist file, EXPAND rebuilds the
 * current playlist with tracks taken from string-array resources, and SAVE writes the current
 * playlist to a file, each handled one at a time in onHandleIntent on the service's worker thread.
 * CANCEL is acted on at once in onStartCommand, which sets flags that the worker checks after a
 * load or build finishes. The static currentPlaylist links the jobs: a successful LOAD or EXPAND
 * sets it, and EXPAND and SAVE read it, so they need a prior load or a setCurrentPlaylist call.
 * Each status change is written to shared preferences, where the static status helpers read it,
 * and each outcome goes out as a local broadcast.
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
 * Manages playlist loading/saving etc.
 */
public class Audio609981_PlaylistManager extends IntentService {

    /**
     * Static, so every instance of the service shares it and it outlives each one while the
     * process runs; null until a load, an expand or setCurrentPlaylist sets it.
     */
    private static Playlist currentPlaylist;

    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast read it, so the
     * status must be set before they are called. Volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loader of the current load or save, replaced on each one; volatile because onStartCommand
     * and onDestroy cancel it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder of the last EXPAND, which stays set afterwards; cancel requests from the main thread
     * reach it through this field.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL and never cleared, so once it is true every later LOAD or EXPAND run by
     * this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Common start of every action and broadcast name this service uses; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.";
    }

    /**
     * @param context                 Context the intent is created for
     * @param filename                Name of the playlist file to load
     * @return                        Intent
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        // The explicit component makes this intent start this service, and onHandleIntent
        // dispatches on the LOAD action.
        Intent intent = new Intent(
            "com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.LOAD", null,
            context, Audio609981_PlaylistManager.class
        );
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        // 0 => no maximum age
        long maxAgeMilliseconds = 0L;
        // Writing 0 explicitly matters: when this extra is missing, onHandleIntent falls back to a
        // nonzero default, so loads started from here are never rejected as stale.
        intent.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        return intent;
    }

    /**
     * Load playlist from stored file
     * @param filename              Name of the playlist file
     * @param maxAgeMilliseconds    Maximum age of the file, 0 => unlimited
     * @return                      loaded playlist or null
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        // Stays null on every path except a fresh, uncancelled, successful load, so callers treat
        // null as not loaded and read the status for the reason.
        Playlist playlist = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it while
        // load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load leaves the status at the LOADING set by
                // onHandleIntent and returns null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with max age 5000 and a file stamp 6000 ms before now, age is 6000
                    // and the result is STALE; a stamp in the future gives a negative age, also
                    // STALE; max age 0 skips the check.
                    long age = now - loader.timestamp;
                    // If age > max age then the playlist is too old
                    if (maxAgeMilliseconds > 0
                        && (age < 0 || age > maxAgeMilliseconds)
                    ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService;
                        // onHandleIntent then makes it currentPlaylist.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status and is not logged, unlike other I/O errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component can query it without a handle to
     * the service; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
            "com.mivorio.dev805483.app912635.Audio609981.PlaylistManager", Context.MODE_PRIVATE
        );
        if (    sharedPref != null
             && sharedPref.contains("STATUS")
        ) {
            result = PlaylistStatus.valueOf(sharedPref.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()
            ));
        }
        return result;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
               || status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
               || status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio609981_PlaylistManager() {
        super(Audio609981_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which every broadcast in this class
        // depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId
    ) {
        // Runs on the main thread, so a CANCEL takes effect while an earlier job is still running
        // on the worker; queued through onHandleIntent it would only run after that job.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist then
                    // skips its result and onHandleIntent reports CANCELLED_LOADING.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy then cancels a loader or builder that is still running or pending.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so other components see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"
                );
                // When the extra is absent a nonzero default applies and older files end as STALE;
                // createLoadIntent always sets 0 instead.
                long maxAgeMilliseconds = intent.getLongExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L
                );
                // A null or empty name fails at once with ERROR_LOADING and no read is attempted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                } else {
                    Playlist playlist = loadPlaylist(
                        filename, maxAgeMilliseconds
                    );
                    // Cancellation wins over any result: even a loaded playlist is dropped and not
                    // stored in currentPlaylist.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        Audio609981_PlaylistManager.this.broadcastError(
                                filename, (String) null
                        );
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast so receivers calling getCurrentPlaylist see
                            // the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached for NOT_FOUND, STALE, ERROR_LOADING or a failed load left at
                        // LOADING; the STATUS extra tells receivers which.
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expand works from the same playlist even if
                // currentPlaylist changes meanwhile.
                final Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                Playlist playlist = null;
                final String playlistId = original.id;
                // Each id names a string array, and the four arrays together give the tracks
                // passed to addTracks.
                int filesRes = intent.getIntExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID", 0
                );
                int titlesRes = intent.getIntExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID", 0
                );
                int descsRes = intent.getIntExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                );
                int typesRes = intent.getIntExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                );
                String filename = intent.getStringExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"
                );
                // An empty filename turns saving off; a null one passes this test and savePlaylist
                // then reports ERROR_SAVING.
                boolean mustSave = !"".equals(filename)
                        && intent.getBooleanExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    false
                );
                // A CANCEL that arrived before the build stops the expand here, before any
                // resource is read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                    return;
                } else if (original != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the original id and title and copies author, image,
                        // description and category from it.
                        expander = new Playlist.PlaylistBuilder(
                            original.id,
                            original.title
                        );
                        if (expander != null) {
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descs = res.getStringArray(descsRes);
                            String[] types = res.getStringArray(typesRes);
                            expander.author = original.author;
                            expander.image = original.image;
                            expander.description = original.description;
                            expander.category = original.category;
                            playlist = expander.addTracks(
                                files, titles, descs, types
                            ).build();
                        }
                    }
                }
                // Checked after the build so a cancel during the build discards its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, which currentPlaylist also becomes.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving follows the EXPANDED broadcast, so a save failure arrives as a
                    // separate ERROR broadcast after it.
                    if (mustSave) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, playlistId);
                }
            } else if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; null makes savePlaylist report
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(
                    "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME"
                );
                savePlaylist(playlist, filename);
            } else if ("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand()
            }
        }
    }

    /**
     * Used by SAVE and by EXPAND with saving; sets SAVING, then SAVED or ERROR_SAVING, and sends
     * the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null || "".equals(filename)
            ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String) null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel reaches this save loader; onDestroy leaves it
            // alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String) null);
                }
            }
        }
    }

    private void broadcastSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first; a null
     * filename or id is left out of the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev805483.app912635.Audio609981.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persisted on every change so the static status helpers in other components see it.
        saveStatusPref("STATUS", newStatus);
    }

    private void saveStatusPref(String pref, PlaylistStatus status) {
        SharedPreferences sharedPref = this.getSharedPreferences(
            "com.mivorio.dev805483.app912635.Audio609981.PlaylistManager", Context.MODE_PRIVATE
        );
        if (sharedPref != null) {
            SharedPreferences.Editor sharedPrefEdit =
                    sharedPref.edit();
            if (sharedPrefEdit != null) {
                sharedPrefEdit.putString(pref, status.name());
                // commit writes synchronously, so the stored value is in place before the worker
                // moves on and getStatus sees it at once.
                sharedPrefEdit.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left to finish; only one that is loading is cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null
            && (loader.isRunning() || loader.isPending())
        ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
            && (expander.isRunning() || expander.isPending())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Static, so other classes can read the playlist without a reference to the service.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets callers seed the playlist that EXPAND and SAVE work on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

}
