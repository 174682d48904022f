/*
 * Loads, expands and saves playlists on the worker thread of an IntentService, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action. LOAD reads a file
 * through a PlaylistLoader and checks its age. EXPAND builds a new playlist from the current one
 * plus four string-array resources through a PlaylistBuilder. SAVE writes the current playlist.
 * Each step records a PlaylistStatus in a volatile field and in SharedPreferences, and the static
 * getters read it back from there. CANCEL is acted on in onStartCommand on the main thread, which
 * sets flags that the worker checks once loading or expanding returns.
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
 * As an IntentService, intents reach onHandleIntent one at a time on a single worker thread, in
 * the order they arrive.
 */
public class Audio609952_PlaylistManager extends IntentService {
    /**
     * The last status this instance set; it is read for the EXTRA_STATUS broadcast extra and by
     * onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the loaded or expanded playlist outlives this service instance; EXPAND and SAVE
     * read it, and broadcastLoaded, broadcastExpanded and setCurrentPlaylist replace it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * The loader for the current load or save, replaced on each one; onStartCommand and onDestroy
     * mark it cancelled from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Nothing here clears this flag, so once a CANCEL arrives it stays set for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Also used as the name of the SharedPreferences file that holds the status.
     */
    private static final String INTENT_PREFIX = "com.mivorio.dev805483.app912635.Audio609952.PlaylistManager.";
    public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
    public static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = INTENT_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
    /**
     * The extra keys are separate strings that do not start with INTENT_PREFIX, so senders must
     * use these constants rather than building keys from getActionPrefix.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev805483.app912635.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev805483.app912635.PlaylistManager.extra.PLAYLIST_ID";
    public static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.mivorio.dev805483.app912635.PlaylistManager.extra.STATUS";

    // One day
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    public Audio609952_PlaylistManager() {
        super("Audio609952_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this intent accepts the file
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio609952_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null on cancellation, loader error, staleness or an IOException. Only the last two
     * and success change the status, so a cancelled or failed loader leaves it at LOADING.
     */
    private Playlist loadPlaylist(String f, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return result;
        try {
            // The age is measured from when the load started, so a slow read does not push the
            // file past the limit.
            long now = System.currentTimeMillis();
            playlistFile.load(this, f);
            if (playlistFile.isCancelled() || playlistFile.hasError())
                return result;
            if (maxAgeMillis > 0) {
                long ageMillis = now - playlistFile.timestamp;
                // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the age exceeds
                // the limit and the file is STALE. A timestamp in the future gives a negative age
                // and is treated as stale too.
                if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
            }
            result = playlistFile.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(result);
        } catch (IOException e) {
            // A missing file gets its own status and no stack trace.
            if (e instanceof FileNotFoundException)
                setStatus(PlaylistStatus.NOT_FOUND);
            else {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the instance field, so callers can query it without a
     * service instance. valueOf expects a constant name, as written by saveStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return INTENT_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On null or empty input this reports ERROR_SAVING with an error broadcast that carries
     * whatever filename was given, possibly null. Otherwise it moves through SAVING to SAVED or
     * ERROR_SAVING and broadcasts to match.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in playlistFile so that onDestroy, seeing status SAVING, leaves this save running.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        boolean success = false;
        try {
            playlistFile.save(this, filename);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            // Just falls through to set status error
        }
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so an expand in progress makes isLoading and
     * isSaving both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String statusType, PlaylistStatus s) {
        SharedPreferences prefs = getSharedPreferences(INTENT_PREFIX, Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
            return;
        editor.putString(statusType, s.name());
        // commit writes synchronously on the worker thread, so a getStatus made right after sees
        // the new value.
        editor.commit();
    }

    @Override
    public void onCreate() {
        // Every broadcast method uses broadcastManager, and onCreate runs before any
        // onHandleIntent call.
        super.onCreate();
        // Get the LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is under way, which lets
        // the save finish; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after the load returns. Any of the three
                    // signals makes the result CANCELLED_LOADING, replacing whatever status
                    // loadPlaylist set.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            broadcastLoaded(playlist, filename);
                        } else {
                            // A null result without cancellation means STALE, NOT_FOUND,
                            // ERROR_LOADING or a loader error; the status extra tells receivers
                            // which one.
                            broadcastNotLoaded(filename);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist sound = currentPlaylist;
                String playlistId = null;
                if (sound != null) {
                    playlistId = sound.id;
                    // A missing extra yields 0 here, so senders supply all four resource ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // False when the filename is empty or the flag is absent. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sound.id);
                        return;
                    } else {
                        if (sound != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is seeded with the current playlist's id, title and
                                // metadata. The four arrays are passed to addTracks in matching
                                // order.
                                expander = new Playlist.PlaylistBuilder(sound.id, sound.title);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.author = sound.author;
                                    expander.imageUrl = sound.imageUrl;
                                    expander.description = sound.description;
                                    expander.link = sound.link;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // onStartCommand can cancel the expander while build runs; that check wins
                    // over any playlist produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            // The status, AudioService and broadcast (which makes the playlist
                            // current) come before the optional save, which moves the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            broadcastExpanded(playlist, playlistId);
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries a
                    // null playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist sound = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sound, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status field at send time, which tells receivers which failure or
     * cancellation occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_ERROR);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcast);
    }

    private void broadcastNotLoaded(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_STATUS, status.name());
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * Besides broadcasting, this makes the playlist current; a null playlist sends nothing and
     * leaves currentPlaylist unchanged.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent bcast = new Intent();
        if (playlist != null) {
            bcast.setAction(BROADCAST_PLAYLIST_LOADED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bcast.putExtra(Audio609952_PlaylistManager.EXTRA_FILENAME, filename);
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcast = new Intent();
        bcast.setAction(BROADCAST_PLAYLIST_SAVED);
        bcast.addCategory(Intent.CATEGORY_DEFAULT);
        bcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcast);
    }

    /**
     * As in broadcastLoaded, the expanded playlist becomes current here, and the id sent is the
     * new playlist's own rather than playlistId.
     */
    private void broadcastExpanded(Playlist playlist, String playlistId) {
        Intent bcast = new Intent();
        if (playlist != null) {
            bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcast);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once instead of
     * waiting behind queued work. stopSelf leads to onDestroy, which also cancels the loader and
     * expander.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super; onHandleIntent receives it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
