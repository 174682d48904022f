/*
 * Runs playlist loading, expanding and saving on a worker thread, one queued intent at a time, and
 * reports each outcome through local broadcasts. onStartCommand catches cancel requests on the
 * main thread before they are queued; onHandleIntent then dispatches LOAD, EXPAND and SAVE. State
 * is shared in three places: the static currentPlaylist, the volatile loader and expander fields
 * that cancellation reaches into, and a status persisted in SharedPreferences that the static is*
 * methods read. EXPAND and SAVE work on currentPlaylist, so a LOAD or a setCurrentPlaylist call
 * must come first.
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

public class Audio483679_PlaylistManager extends IntentService {
    /**
     * Returned by getActionPrefix. Every action and broadcast-action constant below begins with
     * this string, but the extra keys do not.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.";
    /**
     * Name of the preferences file that holds the status under KEY_STATUS. Instance writes and the
     * static readers both use it.
     */
    private static final String PREFS_NAME = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.action.CANCEL";
    /**
     * Package-visible so that broadcast receivers can read the filename from results.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 turns off the staleness check. createLoadIntent always sets 0; a LOAD intent
     * without this extra gets one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String ACTION_EXPAND = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read by EXPAND. An empty filename forces it to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String ACTION_SAVE = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.action.SAVE";

    /* Broadcast actions */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev805483.app912635.Audio483679.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /* Saved status */
    private static final String KEY_STATUS = "STATUS";
    
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, so it is volatile.
     * Nothing resets it, so once set it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value. Error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances and read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on every load and save, so a cancel always reaches the operation that is currently
     * running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Audio483679_PlaylistManager() {
        super("Audio483679_PlaylistManager");
    }

    /**
     * The max age is 0 here, so a playlist loaded through this intent is never judged stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio483679_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file passed
     * the age check. Otherwise it returns null, and status records the reason, or stays as the
     * caller's LOADING when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        /* Load playlist from disk */
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the file's age.
                long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    /* Check playlist is not too old */
                    long fileAgeMillis = nowMillis - playlistLoader.timestamp;
                    // Example: maxAgeMillis is 86,400,000 and the file timestamp is 90,000,000 ms
                    // before now, so the age exceeds the limit and the result is STALE with null
                    // returned. A timestamp after now gives a negative age, which is also STALE. A
                    // maxAgeMillis of 0 skips both tests.
                    if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
                        /* File is older than allowed or is from the future. Treat it as
                         * non-existent
                         */
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        /* Playlist is fresh */
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist or
                        // checks for cancellation, so it hears about a fresh load even if the load
                        // is later reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch has to come
                // first to keep NOT_FOUND distinct from ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status so other components can poll it without binding. It returns
     * UNKNOWN when the key is absent. Enum valueOf throws if the stored text is not a constant
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast, and
     * nothing is written. Otherwise the playlist is wrapped in a new loader stored in
     * playlistLoader, which onDestroy skips while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the in-memory and persisted status in step. Any broadcast that follows carries the
     * value set here.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatus(KEY_STATUS, value);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so getStatus sees the new
                // value before the next step runs. Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, so callers set the specific failure status before
     * calling this. Filename and id are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * True only while an expand is under way, according to the persisted status.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, so the broadcast helpers depend on onCreate having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, matching the expand path that can end in savePlaylist.
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while the status is SAVING, so a save in progress is left alone.
        // Otherwise a busy loader has its state set straight to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            // The expander is cancelled only if it has started or is still running.
            if (playlistExpander.isStarted() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. Intents are handled in arrival order, each to
     * completion.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoading reports true to pollers for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is missing.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Whatever the outcome, playlistLoader now refers to the loader just used, which
                // the cancellation check below reads.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                /* handle cancellation */
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                /* send completion broadcast */
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    /* playlist not loaded */
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                    // when the loader failed or was cancelled without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;

                // Reads the static once, so a concurrent setCurrentPlaylist cannot switch the
                // source partway through.
                final Playlist sourcePlaylist = currentPlaylist;

                /* Expand the playlist */
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = sourcePlaylist.id;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // below needs the caller to supply all four ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // This checks for a cancel that arrived before the build began. A later cancel
                // goes through the expander's own flag.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    final Resources res = (sourcePlaylist != null) ? getResources() : null;
                    if (res != null) {
                        // The builder starts from the source's id and title, copies the remaining
                        // metadata, and then takes its tracks from the four resource arrays.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
                                sourcePlaylist.title);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            /* Build the playlist */
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            playlistExpander.link = sourcePlaylist.link;
                            playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                /* Check for cancellation */
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                /* Publish the expanded playlist */
                if (playlist != null) {
                    // The order is status EXPANDED, AudioService, currentPlaylist replaced and
                    // broadcast, then an optional save. A save moves the status on to SAVING and
                    // then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when getResources returned null or the builder produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // This status is set again inside savePlaylist when the input is valid.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment. A null playlist gives
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                /* Handled in onStartCommand */
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. It sets the flag, marks the loader, cancels the
     * expander and asks the service to stop. The cancel intent is still passed to super and
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
