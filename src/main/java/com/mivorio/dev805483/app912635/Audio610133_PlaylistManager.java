/*
 * Runs playlist work on the IntentService worker thread. A load reads a saved playlist through
 * Playlist.Serializer, an expand builds a fuller playlist from four string-array resources through
 * Playlist.Expander, and a save writes a playlist back to a file. Results go out as local
 * broadcasts. The playlist in use is held in a static field that load and expand replace just
 * before broadcasting, so receivers can read it through getLoadedPlaylist. Each step records its
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static checks
 * can answer from any component. A cancel intent is acted on in onStartCommand, on the main
 * thread, so it can reach work the worker thread is already running.
 */
package com.mivorio.dev805483.app912635;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, saving and expanding playlists asynchronously.
 */
public class Audio610133_PlaylistManager extends IntentService {

    /**
     * Creates an intent that loads a playlist without checking its age.
     *
     * @param context
     * @param filename filename to load from.
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent i = new Intent(ACTION_LOAD, null, context, Audio610133_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero turns off the freshness check, because loadPlaylist compares ages only
        // when the limit is above zero; an intent without this extra gets one day instead.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Load a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.action.LOAD";

    /**
     * Expand the loaded playlist from resource arrays.
     */
    static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.action.EXPAND";

    /**
     * Handle saving loaded playlist.
     */
    static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.action.SAVE";

    /**
     * Cancel any active operation.
     */
    static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through LocalBroadcastManager with the default category; the
     * not-loaded and error broadcasts also carry the status name under EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra fields.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    /**
     * The extra names use a shorter prefix than the action and broadcast names, so
     * getPackagePrefix does not match them.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written by setStatus; broadcasts read this field, while other
     * components read the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and checked by the worker thread between steps;
     * nothing in this class clears it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the serializer of the latest load or save, so that cancel and onDestroy can reach work
     * in progress.
     */
    private volatile Playlist.Serializer playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Static, so it outlives one service instance and can be read by other classes; it is written
     * by the load and expand broadcast helpers and by setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    /**
     * Reads the stored status, so it works while no service instance exists; a missing key yields
     * UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS"
                    , PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Uses commit, a synchronous write, so the stored status is in place before the broadcast that
     * follows it.
     */
    private void putStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    public Audio610133_PlaylistManager() {
        // The base class uses this name for its worker thread.
        super("Audio610133_PlaylistManager");
    }

    @SuppressWarnings("UnusedDeclaration")
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper sends through
        // this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is handled here rather than in onHandleIntent because the worker thread takes one
        // intent at a time and would reach the cancel only after the current job ended.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // A running save is left alone so that a file being written is not abandoned half
                // way; a load is stopped by setting the serializer state directly.
                if (status != PlaylistStatus.SAVING && playlistLoader != null) {
                    playlistLoader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The base call still queues the intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            // A missing or empty filename gives ERROR_LOADING. Otherwise the result is broadcast
            // as loaded or not loaded, unless a cancel was seen, which turns it into
            // CANCELLED_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS
                        , DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals wins over the load result, even when a
                    // playlist was read.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        } else {
                            // A null playlist means the file was missing, stale, unreadable or
                            // failed to open; the status sent with this broadcast lets receivers
                            // tell these apart.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loaded = loadedPlaylist;
                if (loaded != null) {
                    final String playlistId = loaded.id;
                    Playlist expandedPlaylist = null;
                    // A resource id missing from the intent reads as 0.
                    final int
                            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0)
                            , titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)
                            , descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)
                            , trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since !"".equals(null) is true, so the
                    // save is attempted and savePlaylist then reports ERROR_SAVING; only an empty
                    // name skips saving.
                    final boolean
                            saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the job before any resource is
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loaded.id);
                        return;
                    } else if (loaded != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so that a cancel or onDestroy can stop the
                            // expander while addTracks runs; the header fields set below carry
                            // over from the loaded playlist.
                            playlistExpander = new Playlist.Expander(loaded.id, loaded.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId)
                                        , titles = resources.getStringArray(titlesResId)
                                        , descriptions = resources.getStringArray(descriptionsId)
                                        , trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = loaded.description;
                                playlistExpander.imageUrl = loaded.imageUrl;
                                playlistExpander.artist = loaded.artist;
                                playlistExpander.genre = loaded.genre;

                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions
                                        , trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander outranks a built result; when the expander was never
                    // created, a null result counts as an expand error.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Marks the expanded playlist before the broadcast.
                            // broadcastPlaylistExpanded then replaces loadedPlaylist with it.
                            AudioService.markPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                broadcastPlaylistExpanded(expandedPlaylist);
                                // The save runs after the broadcast, so receivers see the expanded
                                // playlist while the file is written; the save then sends its own
                                // saved or error broadcast.
                                if (saveAfter) {
                                    savePlaylist(expandedPlaylist, filename);
                                }
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds when this intent is handled; savePlaylist
                // rejects a null playlist or filename.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // Every status change in this class goes through here, which keeps the field and the
        // stored copy in step.
        status = value;
        putStatus("STATUS", value);
    }

    @Override
    public void onDestroy() {
        // Only work still pending or running is cancelled, and a save is again left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.Serializer.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file opens, is neither cancelled nor failed, and is fresh enough;
     * only a successful read sets FRESH and passes the playlist to AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new Playlist.Serializer();
        if (playlistLoader != null) {
            boolean bLoadPlaylist;
            try {
                bLoadPlaylist = true;
                // The time is taken before opening, so time spent opening does not add to the age.
                final long thisTimeMillis = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    bLoadPlaylist = false;
                } else {
                    if (maxAgeMillisecs > 0) {
                        final long ageMillisecs = thisTimeMillis - playlistLoader.timestamp;

                        // Example: with a one-day limit of 86,400,000 ms, a file stamped
                        // 90,000,000 ms ago is stale. A timestamp in the future gives a negative
                        // age and is stale too.
                        if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
                            bLoadPlaylist = false;
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
                if (bLoadPlaylist) {
                    result = playlistLoader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sends exactly one broadcast: saved after a successful write, or an error carrying the
     * filename when input is missing or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field lets cancel and onDestroy see this serializer, which they leave
            // alone while the status is SAVING.
            playlistLoader = new Playlist.Serializer(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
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

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Matches the prefix of the action and broadcast names, ending in a dot.
     */
    public static String getPackagePrefix() {
        return "com.mivorio.dev805483.app912635.Audio610133.PlaylistManager.";
    }

    /**
     * Lets other classes supply the playlist that the next expand or save intent will use.
     */
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so that a receiver calling getLoadedPlaylist gets this playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the reason apart by this status, such as NOT_FOUND or STALE.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Holds the value the caller has just set, such as CANCELLED_EXPANDING or ERROR_SAVING;
        // the filename and id are added only when known.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Because the held playlist is replaced here, a later save intent writes the expanded
            // version.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
