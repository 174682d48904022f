/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The current phase is kept in the status
 * field and also written to private SharedPreferences, so other components can query it through
 * the static getStatus helpers. The most recently loaded or expanded playlist is held in a static
 * field that expand and save requests read. A cancel intent is acted on in onStartCommand on the
 * main thread. It sets volatile flags and cancels the active loader or expander, and the worker
 * checks these after each step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a worker thread
 * and reports the results through local broadcasts.
 */
public class Audio483606_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is set by broadcastLoaded,
     * broadcastExpanded and setLoadedPlaylist, and read by the expand and save actions.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager localBroadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. setStatus keeps this value and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set to true only by a cancel intent in onStartCommand, and read by the load and expand
     * branches.
     */
    private volatile boolean cancelled = false;

    public Audio483606_PlaylistManager() {
        super("Audio483606_PlaylistManager");
    }

    public static String getPackagePrefix() {
        return "com.mivorio.dev805483.app912635.Audio483606.PlaylistManager.";
    }

    /**
     * Name of the preferences file. The status is stored in it under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev805483.app912635.Audio483606.PlaylistManager";

    private static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";

    private static final String PPREFIX = "com.mivorio.dev805483.app912635.";
    private static final String EXTRA_FILENAME = PPREFIX + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PPREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PPREFIX + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PPREFIX + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PPREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PPREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PPREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = PPREFIX + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PPREFIX + "PlaylistManager.extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";

    /**
     * Puts a max age of 0 in the intent, which turns off the staleness check in loadPlaylist. A
     * load intent built without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio483606_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. PlaylistStatus.valueOf throws if the
     * stored string is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit() writes synchronously, so once this returns, getStatus called from any thread sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so receivers can tell, for example, NOT_FOUND from
     * CANCELLED_LOADING. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcaster.sendBroadcast(errorIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // At this point, the service is about to be terminated, so cancel any active loading or expanding immediately
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() ||
                    playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (playlistExpander != null && (playlistExpander.isPending() ||
                playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each intent is handled to completion before the next one starts, so load, expand and save
     * never overlap within one service instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null /*playlistId*/);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Cancellation takes precedence over the result: even a playlist that loaded
                // successfully is dropped and reported as CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null /*playlistId*/);
                    return;
                }

                // A null result covers stale, not-found, I/O-error, failed and cancelled loads.
                // The NOT_LOADED broadcast carries the status, for example STALE, so receivers can
                // tell these apart.
                if (playlist != null) {
                    broadcastLoaded(playlist, filename);
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);

                    localBroadcaster.sendBroadcast(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local variable shadows the static field, but getLoadedPlaylist returns the
                // same object.
                final Playlist loadedPlaylist = getLoadedPlaylist();
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // Each id defaults to 0 when the extra is absent. All four ids must name
                    // string array resources, because expandPlaylist passes them straight to
                    // getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test: "".equals(null) is false, so the flag
                    // alone decides. With the flag true and no filename, savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) == false
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist currentPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, loadedPlaylist.id /*playlistId*/);
                        return;
                    } else {
                        currentPlaylist = expandPlaylist(filesResId, titlesResId, descriptionsResId, trackTypesResId, loadedPlaylist);
                    }

                    // Covers a cancel that arrived while expand() was running on this thread.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                        return;
                    }

                    if (currentPlaylist != null) {
                        // EXPANDED is set before the callback and broadcast. If a save follows, it
                        // then moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist; broadcastExpanded then stores it
                        // as the loaded playlist.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastExpanded(currentPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(currentPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /*filename*/, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /*filename*/, null /*playlistId*/);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static field holds. If nothing has been loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect even
     * while the worker is busy. The cancel intent is still handed to super, and it later reaches
     * onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // The loader's state is set directly. The expander is cancelled through its
                    // method.
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Kept in a field so that onStartCommand and onDestroy can cancel it from the main thread.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                long startTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled or failed, the status stays LOADING and null is
                // returned. The caller's cancellation check then decides what gets broadcast.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // A non-positive maximum age disables the staleness check
                    long age = startTime - playlistLoader.timestamp;
                    if (maxAgeMilliseconds <= 0 || (0 <= age && age <= maxAgeMilliseconds)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    private Playlist expandPlaylist(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, Playlist playlist) {
        Resources resources = getResources();
        // Returning null here leads the caller to report ERROR_EXPANDING.
        if (resources == null || playlist == null) {
            return null;
        }

        Playlist expandedPlaylist = null;

        // Kept in a field so that cancel and destroy can reach it. The new expander starts from
        // the source playlist's id and document type.
        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.documentType);
        if (playlistExpander == null) {
            return null;
        }

        final String[] torrentFiles = resources.getStringArray(filesResId);
        final String[] torrentTitles = resources.getStringArray(titlesResId);
        final String[] torrentDescriptions = resources.getStringArray(descriptionsResId);
        final String[] trackTypes = resources.getStringArray(trackTypesResId);

        // Copies the source playlist's metadata, so the expanded playlist keeps it alongside the
        // resource-provided tracks.
        playlistExpander.locationType = playlist.locationType;
        playlistExpander.description = playlist.description;
        playlistExpander.title = playlist.title;
        playlistExpander.author = playlist.author;

        // setResources returns the expander, so expand() runs on the same object the cancel paths
        // hold.
        expandedPlaylist =
                playlistExpander.setResources(torrentFiles, torrentTitles, torrentDescriptions, trackTypes).expand();

        return expandedPlaylist;
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replacing the shared playlist means a later save or expand works on the expanded
            // version.
            loadedPlaylist = playlist;

            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Loading makes this playlist the one that later expand and save intents act on.
            loadedPlaylist = playlist;

            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcaster.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Shared by the SAVE action and save-after-expanding. Every path ends in exactly one
     * broadcast: either saved or an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null /*playlistId*/);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // This replaces playlistLoader. onDestroy checks for SAVING to avoid cancelling it.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only after save() throws an IOException, because success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /*playlistId*/);
    }

    /**
     * Carries only the filename. Receivers get the playlist itself through getLoadedPlaylist.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcaster.sendBroadcast(playlistSavedIntent);
    }

}
