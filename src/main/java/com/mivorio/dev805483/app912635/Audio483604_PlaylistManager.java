/*
 * Runs playlist work one intent at a time on an IntentService worker thread. A load intent reads a
 * playlist file and checks its age. An expand intent rebuilds the current playlist with tracks
 * taken from string-array resources and can then save it, and a save intent writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so the static query helpers can read progress from any context, and results
 * go out as local broadcasts. A cancel intent is handled on the main thread in onStartCommand,
 * which flags the worker and cancels the live loader and builder.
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
 * Service that loads, expands and saves playlists.
 */
public class Audio483604_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.action.CANCEL";
    /**
     * Public action names that receivers register for; each is sent through LocalBroadcastManager,
     * so only receivers in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager.broadcast.ERROR";
    // Status values
    private static final String STATUS = "STATUS";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    // Intent extra data fields
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or below turns off the staleness check in loadPlaylist, and any positive
     * value is a limit in milliseconds on the file's age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Used both as the SharedPreferences file name and, with a trailing dot, as the value
     * getPrefix returns.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev805483.app912635.Audio483604.PlaylistManager";

   // For the currently loaded playlist.
    private static Playlist currentPlaylist = null;

    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
     * and builder while the worker thread may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand and never cleared here; the load branch checks
     * it after loading and the expand branch checks it before building.
     */
    private volatile boolean cancelRequested;

    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio483604_PlaylistManager() {
        super("Audio483604_PlaylistManager");
    }

    /**
     * Puts a max age of 0 in the intent, so the loaded file is accepted whatever its timestamp; a
     * load intent built without that extra falls back to 24 hours in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio483604_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    /**
     * Returns null whenever the load is cancelled, fails, hits an I/O error or is too old, and in
     * each of those cases the status field tells which; only the fresh path notifies AudioService
     * and returns a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();

                // Load the playlist file.
                loader.load(this, filename);

                // Make sure we aren't cancelled.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = loader.timestamp;

                    // If older than the max age allowed, then set status.
                    long diff = now - age; // can be negative somehow.
                    // With the 24-hour default of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // gives diff above the limit and is STALE; a timestamp later than now gives a
                    // negative diff and is also STALE.
                    if (maxAgeMilliseconds > 0 && (diff < 0 || diff > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only after the age check passes, so a stale file
                        // never reaches AudioService.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file gets its own status, separate from ERROR_LOADING, so receivers
                // can tell the two apart through the STATUS extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, returning UNKNOWN when nothing has been stored
     * yet; Enum.valueOf throws IllegalArgumentException if the stored string is not a
     * PlaylistStatus name.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String status = prefs.getString(STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }

        return result;
    }

    // Prefix shared by this service's action and broadcast names.
    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    /**
     * Replaces the static playlist that the expand and save actions work on; because the field is
     * static it outlives any one service instance in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Only a non-null playlist with a non-empty filename is written; on success it broadcasts
     * PLAYLIST_SAVED and returns early, and every other path falls through to the error status and
     * broadcast below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                filename != null &&
                !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);

                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // If we fall through to here, then an error occurred.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The status is set before this call because broadcastError copies the status field into
        // its STATUS extra, so receivers see ERROR_SAVING.
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal,
     * which the static is... helpers rely on.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously and blocks until done, which is acceptable because setStatus is
     * called from the worker thread.
     */
    private void saveStatusPref(String statusTag,
                                PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(statusTag, playlistStatus.name());

                // Commit the edits.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status; the filename and playlist id extras are added only when
     * non-null, so receivers must treat either as optional.
     */
    private void broadcastError(String filename, String audioPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (audioPlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, audioPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads only the persisted status, so it works from any component without a handle to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getSavedStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * True while the stored status is LOADING or EXPANDING; any other value, including UNKNOWN,
     * gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getSavedStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * True while the stored status is SAVING or EXPANDING, the two states in which the current
     * playlist is being used.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean result = false;

        PlaylistStatus status = getSavedStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here and not in the constructor because the service context is only usable once
        // onCreate runs; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running loader as cancelled unless a save is in progress, so a write that
     * is under way is not interrupted, and cancels a pending or running builder in every case.
     */
    @Override
    public void onDestroy() {

        // Make sure that we don't request cancellation if saving.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored as LOADING before any validation, so isLoadingOrExpanding reports true
                // even for a request that is about to fail.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default, 86,400,000 ms, applies only when the intent has no max-age
                // extra.
                final long maxAgeMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load audio playlist.
                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation can come from the flag, the loader or a builder left over from an
                // earlier expand; any of them turns the result into CANCELLED_LOADING, even if a
                // playlist was loaded.
                if (!cancelRequested &&
                        (loader == null || !loader.isCancelled()) &&
                        (builder == null || !builder.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Send a broadcast with the specified action if playlist was loaded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist only on this
                            // success path, so a failed load keeps the previous one.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Send a broadcast with the specified action if playlist not loaded.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries NOT_FOUND, STALE, ERROR_LOADING or whatever status loadPlaylist
                        // left, so receivers can tell why no playlist arrived.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so it needs an earlier
                // successful load or a setCurrentPlaylist call; with none, the else branch at the
                // end reports ERROR_EXPANDING.
                Playlist oldPlaylist = currentPlaylist;
                Playlist changedPlaylist = null;
                String audioPlaylistId = null;

                if (oldPlaylist != null) {
                    audioPlaylistId = oldPlaylist.id;
                    int filesResourceId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename makes "".equals return false, so with the save flag set
                    // saveAfterExpanding is true and savePlaylist later rejects the null name with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = false;
                    if (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // Checked once before building; a cancel that arrives during the build is
                    // caught by the builder.isCancelled test further down.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the old id and name, so the expanded playlist
                            // replaces the old one under the same id.
                            builder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (builder != null) {
                                // Each array comes from the matching int extra, which defaults to
                                // 0 when the intent leaves it out.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // Set new values
                                builder.title = oldPlaylist.title;
                                // Metadata is copied from the old playlist so that only the track
                                // list changes.
                                builder.author = oldPlaylist.author;
                                builder.description = oldPlaylist.description;
                                builder.imageUrl = oldPlaylist.imageUrl;

                                // addTracks takes the four arrays as parallel lists, one entry per
                                // track in each.
                                changedPlaylist = builder
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled from onStartCommand or onDestroy discards the result,
                    // even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, audioPlaylistId);
                        return;
                    }

                    if (changedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before the broadcast is sent and before
                        // currentPlaylist is replaced.
                        AudioService.playlistExpanded(changedPlaylist);
                        if (changedPlaylist != null) {
                            // Send a broadcast with the specified action if playlist was expanded.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = changedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, changedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast, so receivers see EXPANDED
                        // first and then PLAYLIST_SAVED or an error with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(changedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, audioPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // The save writes the static current playlist, not anything carried in the intent,
                // so it saves whatever the last load, expand or setCurrentPlaylist left there.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save audio playlist to file.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // takes effect at once instead of waiting behind the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) { // Process now, not when ready.
                // Cancel any loading, expansion or saving in progress.
                cancelRequested = true;
                if (loader != null) {
                    loader.state =
                            Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stops the service once it is flagged; onDestroy then runs its own loader and
                // builder cancellation.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
